// Stand-in for the host's plug-in loader (fleet.kernel.plugins). Not the host's code: it keeps what
// a plug-in contributes so that the host part (the example start) can run it.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.impl.Db
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

/** The scope that a plug-in's workers run in; a failing worker is logged and the others go on. */
class PluginScope(context: CoroutineContext) : CoroutineScope {
  override val coroutineContext: CoroutineContext = context + SupervisorJob() + CoroutineExceptionHandler { _, t ->
    System.err.println("plug-in worker failed: $t")
  }
}

/** What a plug-in registers while it loads. */
class ContributionScope {
  val entityTypes = mutableListOf<EntityType<*>>()
  val services = mutableMapOf<String, MutableList<Any>>()
  val workers = mutableListOf<suspend () -> Unit>()

  fun register(entityType: EntityType<*>) {
    entityTypes += entityType
  }
}

fun ContributionScope.worker(body: suspend () -> Unit) {
  workers += body
}

/** Runs [action] once when this entity is deleted (at once when it is gone already). */
fun <E : Entity> E.onDispose(pluginScope: PluginScope, action: () -> Unit): E {
  if (exists()) synchronized(Db) { Db.disposeActions.getOrPut(this) { mutableListOf() }.add(action) } else action()
  return this
}

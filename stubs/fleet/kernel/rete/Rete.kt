// Stand-in for the host's rete queries (fleet.kernel.rete): a query is read again after each
// change. Not the host's code.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** The values that hold now; [current] is read again after each change. */
class Query<T>(val current: () -> Collection<T>)

fun <E : Entity> each(kClass: KClass<E>): Query<E> = Query { byEntityType(kClass) }

fun <E : Entity> each(type: EntityType<E>): Query<E> = each(type.kClass)

@JvmName("eachOfType")
fun <E : Entity> EntityType<E>.each(): Query<E> = each(kClass)

inline fun <reified E : Entity> each(): Query<E> = each(E::class)

fun <T> query(value: () -> T): Query<T> = Query { listOf(value()) }

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query { current().filter(predicate) }

fun <T, R> Query<T>.map(transform: (T) -> R): Query<R> = Query { current().map(transform) }

fun <T, R : Any> Query<T>.mapNotNull(transform: (T) -> R?): Query<R> = Query { current().mapNotNull(transform) }

/** Suspends until a value matches [predicate]. */
suspend fun <T : Any> Query<T>.first(predicate: (T) -> Boolean): T = Db.version.mapNotNull { current().firstOrNull(predicate) }.first()

/**
 * Never returns: one coroutine per value of the query, cancelled when the value leaves it or when an entity it
 * holds is deleted. A failing value is logged by the scope and does not stop the others.
 */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = supervisorScope {
  val running = HashMap<T, Job>()
  Db.version.collect {
    val values = current().toSet()
    running.keys.filter { it !in values }.forEach { running.remove(it)?.cancel() }
    for (value in values) {
      if (value !in running) {
        running[value] = launch { body(value) }.also { Db.bind(it, entitiesIn(value)) }
      }
    }
  }
}

private fun entitiesIn(value: Any?): List<Entity> = when (value) {
  is Entity -> listOf(value)
  is Pair<*, *> -> entitiesIn(value.first) + entitiesIn(value.second)
  else -> emptyList()
}

// Stand-in for the host's kernel (fleet.kernel): changes, and reads that look again after each
// change. Not the host's code.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.Db
import com.jetbrains.rhizomedb.impl.createGenerated
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.reflect.KClass

/** How long [waitForNotNullWithTimeout] waits. */
const val DEFAULT_WAIT_TIMEOUT_MS = 5_000L

interface SharedChangeScope : ChangeScope

private class Change : SharedChangeScope {
  val disposeActions = mutableListOf<() -> Unit>()

  override fun <E : Entity> new(uid: UID, kClass: KClass<E>, init: E.() -> Unit): E {
    @Suppress("UNCHECKED_CAST")
    val entity = (if (kClass.java.isInterface) createGenerated(kClass) else kClass.java.getDeclaredConstructor().newInstance()) as E
    entity.uid = uid
    entity.init()
    Db.entities.add(entity)
    return entity
  }

  override fun delete(entity: Entity) {
    disposeActions += Db.remove(entity)
  }
}

/** Runs [block] as one change; then every reader looks again and the dispose actions run. */
suspend fun <T> change(block: ChangeScope.() -> T): T {
  val change = Change()
  try {
    return synchronized(Db) { change.block() }
  }
  finally {
    Db.version.value += 1
    change.disposeActions.forEach { it() }
  }
}

fun <T> ChangeScope.shared(block: SharedChangeScope.() -> T): T = (this as SharedChangeScope).block()

fun <E : Entity> ChangeScope.newShared(kClass: KClass<E>, init: E.() -> Unit): E = new(kClass, init)

object Durable {
  val Id = Attribute("Durable.Id") { it.uid }
}

suspend fun waitFor(condition: () -> Boolean) {
  Db.version.first { condition() }
}

suspend fun <T : Any> waitForNotNull(value: () -> T?): T = Db.version.mapNotNull { value() }.first()

suspend fun <T : Any> waitForNotNullWithTimeout(value: () -> T?): T = withTimeout(DEFAULT_WAIT_TIMEOUT_MS) { waitForNotNull(value) }

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeoutMs: Long, value: () -> T?): T? =
  withTimeoutOrNull(timeoutMs) { waitForNotNull(value) }

/** The value after each change that alters it. */
fun <T> queryAsFlow(value: () -> T): Flow<T> = Db.version.map { value() }.distinctUntilChanged()

/** Never returns: one coroutine per live entity of [kClass], from its creation to its deletion. */
suspend fun <E : Entity> launchOnEachEntity(kClass: KClass<E>, body: suspend CoroutineScope.(E) -> Unit): Unit =
  each(kClass).launchOnEach(body)

/** Runs [body] while [condition] holds, cancels it when it turns false, runs it again when it turns true. */
suspend fun tryWithCondition(condition: () -> Boolean, body: suspend CoroutineScope.() -> Unit): Unit =
  query(condition).filter { it }.launchOnEach { body() }

/** Runs [body], cancelled once one of [entities] is deleted; the caller then goes on. */
suspend fun withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit) = coroutineScope {
  val job = launch { body() }
  Db.bind(job, entities.toList())
  job.join()
}

fun CoroutineScope.saga(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit): Job = launch { body() }

// Stand-in for the host's entity database API (com.jetbrains.rhizomedb): entities, the change
// scope and the lookups the plug-in calls. Not the host's code.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.Db
import fleet.util.UID
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface Entity {
  val eid: Int
  var uid: UID

  /** The entities whose deletion deletes this one. */
  fun owners(): List<Any?> = emptyList()
}

interface LegacyEntity : Entity

@Target(AnnotationTarget.PROPERTY)
annotation class Unique

@Target(AnnotationTarget.PROPERTY)
annotation class CascadeDeleteBy

/** The one entity type of [kClass], as the plug-in registers and queries it. */
open class EntityType<E : Entity>(val kClass: KClass<E>) {
  fun all(): List<E> = byEntityType(kClass)

  /** Runs [action] on the computed value of each entity that matches [predicate], as a rete query does. */
  suspend fun <T : Any> onNewMatching(predicate: (E) -> Boolean, computation: (E) -> T?, action: suspend CoroutineScope.(T) -> Unit): Unit =
    each().filter(predicate).mapNotNull(computation).launchOnEach(action)
}

/** What a change block may do: create, find and delete entities, and write to them. */
interface ChangeScope {
  fun <E : Entity> new(kClass: KClass<E>, init: E.() -> Unit): E = new(UID.random(), kClass, init)
  fun <E : Entity> new(uid: UID, kClass: KClass<E>, init: E.() -> Unit): E
  fun delete(entity: Entity)
  fun entity(uid: UID): Entity? = Db.snapshot().firstOrNull { it.uid == uid }
  fun <E : Entity> shared(entity: E, block: E.() -> Unit) = entity.block()
}

class DbContext<out T>(val impl: T) {
  companion object {
    val threadBound = DbContext(Db)
  }
}

fun <E : Any> byEntityType(kClass: KClass<E>): List<E> = Db.snapshot().filterIsInstance(kClass.java)

fun Entity.exists(): Boolean = Db.contains(this)

inline fun <reified E : Any, V> lookup(property: KProperty1<E, V>, value: V): Set<E> =
  byEntityType(E::class).filter { property.get(it) == value }.toSet()

inline fun <reified E : Any, V> lookupOne(property: KProperty1<E, V>, value: V): E? =
  lookup(property, value).firstOrNull()

inline fun <reified E : Any, V> entities(property: KProperty1<E, V>, value: V): Set<E> = lookup(property, value)

/** The entities whose [property] holds this entity. */
inline fun <reified E : Any, V : Entity?> Entity.lookup(property: KProperty1<E, V>): Set<E> = lookup(property, this as V)

/** An attribute that every entity may hold, read by [getRequired]. */
class Attribute<T : Any>(private val name: String, val read: (Entity) -> T?) {
  override fun toString() = name
}

fun <T : Any> Entity.getRequired(attribute: Attribute<T>): T = checkNotNull(attribute.read(this)) { "$this has no $attribute" }

/** Base of the host's plain entity classes: a live entity is one that the database holds. */
abstract class SimpleEntity : LegacyEntity {
  override val eid: Int = synchronized(Db) { Db.nextEid++ }
  override var uid: UID = UID.random()

  override fun toString() = "${this::class.simpleName}#$eid"
}

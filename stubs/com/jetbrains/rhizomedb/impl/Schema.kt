// Stand-in for the host's generated-entity runtime (schemas, registrars, attribute values kept by
// attribute id). Not the host's code.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.util.UID
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** Base of generated entities: the values live in [Db] under (eid, attribute id). */
abstract class BaseEntity(override val eid: Int, val entityClass: KClass<out Entity>, initialized: Boolean) : LegacyEntity {
  override var uid: UID = UID.random()

  /** The values of the attributes declared cascade-delete-by. */
  override fun owners(): List<Any?> = synchronized(Db) {
    Db.cascadeAttributes.map { Db.values[eid to it] }
  }

  override fun toString() = "${entityClass.simpleName}#$eid"
}

fun interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder internal constructor()

/** The flags of one attribute; the stand-in acts on [cascadeDeleteBy] alone. */
class RTSchemaConstructor(
  val many: Boolean, val unique: Boolean, val cascadeDelete: Boolean, val cascadeDeleteBy: Boolean,
  val computed: Boolean, val isReference: Boolean, val required: Boolean, val indexed: Boolean,
)

fun SchemaBuilder.RTsuperclass(superclass: KClass<*>) {}

fun SchemaBuilder.RTfindAttribute(property: KProperty1<*, *>): Int? = synchronized(Db) { Db.attributes[property]?.toInt() }

fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, property: KProperty1<*, *>) {
  synchronized(Db) { Db.attributes[property] = attribute.toLong() }
}

fun SchemaBuilder.RTdeclareAttribute(property: KProperty1<*, *>, name: String, schema: RTSchemaConstructor) = synchronized(Db) {
  val id = Db.attributes.getOrPut(name) { Db.attributes.size + 1L }
  Db.attributes[property] = id
  if (schema.cascadeDeleteBy) Db.cascadeAttributes.add(id)
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> E.RTget(attribute: Long): V = synchronized(Db) { Db.values[eid to attribute] as V }

fun <E : Entity, V> E.RTset(attribute: Long, value: V) {
  synchronized(Db) { Db.values[eid to attribute] = value }
}

/**
 * Creates an entity of the interface [kClass] through its generated registrar, found by name
 * (`<interface>GeneratedRegistrar`) the first time one is created.
 */
internal fun createGenerated(kClass: KClass<*>): Entity {
  val factory = synchronized(Db) {
    Db.factories.getOrPut(kClass) {
      val registrar = Class.forName(kClass.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) as SchemaRegistrar
      with(registrar) { SchemaBuilder().registerSchema() }
    }
  }
  return factory.create(synchronized(Db) { Db.nextEid++ }, true)
}

fun <E : Any, V> lookupImpl(db: Db, property: KProperty1<E, V>, value: V, kClass: KClass<E>): List<E> =
  db.snapshot().filterIsInstance(kClass.java).filter { property.get(it) == value }

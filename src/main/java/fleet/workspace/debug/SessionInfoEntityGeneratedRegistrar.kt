/*
 * Registers the SessionInfoEntity schema with the entity database and returns the factory that
 * builds its entities. First it names the supertypes, then it links each interface property to an
 * attribute that already exists. Next it declares both attributes under fully qualified string
 * names. Finally it looks both attributes up again and stores their ids as Long values in
 * SessionInfoEntityGeneratedSchema. The implementation class then reads and writes through those
 * ids.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object SessionInfoEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Both LegacyEntity and SessionInfoEntity are recorded as supertypes of the schema being
    // built.
    RTsuperclass(com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(fleet.workspace.debug.SessionInfoEntity::class)
    // RTfindAttribute returns null when no attribute exists yet for the property, so each link
    // step is guarded.
    val sessionEntityAttr = RTfindAttribute(fleet.workspace.debug.SessionInfoEntity::sessionEntity)
    if (sessionEntityAttr != null) {
      RTaddPropertyToAttribute(sessionEntityAttr, fleet.workspace.debug.SessionInfoEntity::sessionEntity)
    }
    val sessionInfoAttr = RTfindAttribute(fleet.workspace.debug.SessionInfoEntity::sessionInfo)
    if (sessionInfoAttr != null) {
      RTaddPropertyToAttribute(sessionInfoAttr, fleet.workspace.debug.SessionInfoEntity::sessionInfo)
    }
    // The string name is the interface name, a slash, and the property name; the two declarations
    // differ only in their flag values.
    RTdeclareAttribute(
    fleet.workspace.debug.SessionInfoEntity::sessionEntity,
    "fleet.workspace.debug.SessionInfoEntity/sessionEntity",
    RTSchemaConstructor(
      false,
      true,
      false,
      true,
      false,
      true,
      true,
      false
    ) 
    )
    RTdeclareAttribute(
    fleet.workspace.debug.SessionInfoEntity::sessionInfo,
    "fleet.workspace.debug.SessionInfoEntity/sessionInfo",
    RTSchemaConstructor(
      false,
      false,
      false,
      false,
      false,
      false,
      true,
      false
    ) 
    )
    // The ids are looked up again after declaration. If a lookup still returns null, the !! throws
    // a NullPointerException and registration fails.
    return SessionInfoEntityGeneratedSchema(
      sessionEntityAttr = RTfindAttribute(fleet.workspace.debug.SessionInfoEntity::sessionEntity)!!.toLong(),
      sessionInfoAttr = RTfindAttribute(fleet.workspace.debug.SessionInfoEntity::sessionInfo)!!.toLong()
    )
  }
}

/*
 * Backs the SessionInfoEntity interface with a database row. Each property read or write goes
 * through RTget or RTset, using the attribute ids held in the schema object. The entity therefore
 * stores no values itself; the row identified by eid holds them. Instances are made only through
 * SessionInfoEntityGeneratedSchema.create, which passes itself in as entitySchema.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

internal class SessionInfoEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: SessionInfoEntityGeneratedSchema,
) : BaseEntity(eid, fleet.workspace.debug.SessionInfoEntity::class, initialized), fleet.workspace.debug.SessionInfoEntity {
  /**
   * Reads and writes use sessionEntityAttr, which the registrar resolved from the sessionEntity
   * property.
   */
  override var sessionEntity: fleet.common.debug.DebugSessionEntity
    get() = RTget<fleet.workspace.debug.SessionInfoEntity, fleet.common.debug.DebugSessionEntity>(entitySchema.sessionEntityAttr)
    set(value) = RTset<fleet.workspace.debug.SessionInfoEntity, fleet.common.debug.DebugSessionEntity>(entitySchema.sessionEntityAttr, value)

  /**
   * Same pattern, keyed by sessionInfoAttr.
   */
  override var sessionInfo: fleet.workspace.debug.SessionInfo
    get() = RTget<fleet.workspace.debug.SessionInfoEntity, fleet.workspace.debug.SessionInfo>(entitySchema.sessionInfoAttr)
    set(value) = RTset<fleet.workspace.debug.SessionInfoEntity, fleet.workspace.debug.SessionInfo>(entitySchema.sessionInfoAttr, value)
}

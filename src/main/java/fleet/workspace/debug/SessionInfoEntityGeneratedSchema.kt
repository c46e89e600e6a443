/*
 * Holds the resolved attribute ids and acts as the factory the database calls to create
 * SessionInfoEntity instances.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class SessionInfoEntityGeneratedSchema(
  val sessionEntityAttr: Long,
  val sessionInfoAttr: Long,
) : EntityFactory {
  /**
   * Each new entity receives this schema, so its getters and setters use these attribute ids.
   */
  override fun create(eid: Int, initialized: Boolean): Entity = SessionInfoEntityGeneratedImpl(eid, initialized, this)
}

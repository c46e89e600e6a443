/*
 * Declares a database entity that pairs a debug session with its runtime SessionInfo, so the info
 * can be found from the session.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique
import fleet.common.debug.DebugSessionEntity

interface SessionInfoEntity : LegacyEntity {
  @Unique
  @CascadeDeleteBy
  var sessionEntity: DebugSessionEntity

  var sessionInfo: SessionInfo
}

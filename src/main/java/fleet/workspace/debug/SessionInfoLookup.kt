/*
 * Finds the SessionInfoEntity whose sessionEntity is the given debug session, using the
 * thread-bound database context. Returns that entity's SessionInfo, or null when no entity
 * matches.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl

import fleet.common.debug.DebugSessionEntity

private class SessionInfoLookup(
  private val debugSessionEntity: DebugSessionEntity
) : () -> SessionInfo? {
  override fun invoke(): SessionInfo? {
    val prop = SessionInfoEntity::sessionEntity
    val value = debugSessionEntity
    val entities = lookupImpl(DbContext.threadBound.impl, prop, value, SessionInfoEntity::class)
    // at most one session info may point to a debug session
    var single: SessionInfoEntity? = null
    var found = false
    for (element in entities) {
      // Reaching a second element breaks the one-to-one rule, so the exception names both matches
      // together with the searched property and value.
      if (found) {
        throw IllegalArgumentException(
          "Collection contains more than one matching element: $single, $element  searched prop $prop and value $value"
        )
      }
      single = element
      found = true
    }
    return single?.sessionInfo
  }
}

/*
 * Predicate that keeps a project root and debug backend pair only when that backend supports the
 * session's debugger.
 */
package fleet.workspace.debug

import fleet.api.ProjectRootId
import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugSessionEntity

private class DebugSessionBackendFilter(private val debugSessionEntity: DebugSessionEntity) : (Pair<ProjectRootId, DebugBackendService>) -> Boolean {
  override fun invoke(pair: Pair<ProjectRootId, DebugBackendService>): Boolean {
    // A null supportedDebuggers list counts as supporting nothing, so the pair is rejected.
    return pair.second.supportedDebuggers?.contains(debugSessionEntity.debuggerId) ?: false
  }
}

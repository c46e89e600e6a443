/*
 * Records fetched stacks on a suspension: each DebugStack becomes an entity indexed by its list
 * position, so three stacks get 0, 1 and 2.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugSuspensionEntity
import fleet.protocol.debug.DebugStack

internal class SuspensionStacksChange(
  private val debugStacks: List<DebugStack>,
  private val suspension: DebugSuspensionEntity
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    debugStacks.forEachIndexed { idx, debugStack ->
      scope.DebugStackEntity(suspension, idx, debugStack)
    }
    // Set after every stack entity is created, and also when the list is empty.
    suspension.childrenSyncState = ChildrenSyncState.Fetched
  }
}

/*
 * Reports whether a suspension's stacks are still being fetched by comparing childrenSyncState
 * with Fetching on each call.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugSuspensionEntity

internal class SuspensionFetchingCheck(
  private val suspension: DebugSuspensionEntity
) : () -> Boolean {
  override fun invoke(): Boolean = suspension.childrenSyncState == ChildrenSyncState.Fetching
}

/*
 * Reports whether a stack's children are being fetched, reading childrenSyncState again on every
 * call.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugStackEntity

internal class StackFetchingCheck(
  private val stack: DebugStackEntity
) : () -> Boolean {
  override fun invoke(): Boolean = stack.childrenSyncState == ChildrenSyncState.Fetching
}

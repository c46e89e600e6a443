/*
 * Predicate that passes a root status only when it is ready for requests and belongs to the given
 * root; a null root accepts any root.
 */
package fleet.workspace.debug

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity

internal class DebugSessionStatusFilter(private val runTaskProjectRoot: SharedProjectRootEntity?) : (SharedProjectRootStatusEntity) -> Boolean {
  override fun invoke(it: SharedProjectRootStatusEntity): Boolean =
    (runTaskProjectRoot == null || it.root == runTaskProjectRoot) && it.status.isReadyForRequests()
}

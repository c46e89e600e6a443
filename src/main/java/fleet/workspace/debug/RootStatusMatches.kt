/*
 * Accepts a status entity only when it belongs to the captured root, compared by equality, and its
 * status reports ready for requests.
 */
package fleet.workspace.debug

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity

internal class RootStatusMatches(private val root: SharedProjectRootEntity) : (SharedProjectRootStatusEntity) -> Boolean {
  override fun invoke(statusEntity: SharedProjectRootStatusEntity): Boolean {
    return statusEntity.root == root && statusEntity.status.isReadyForRequests()
  }
}

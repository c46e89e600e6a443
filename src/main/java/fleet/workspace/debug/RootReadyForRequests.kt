/*
 * Reports whether the root's current status accepts requests, checked again on every call.
 */
package fleet.workspace.debug

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootStatusEntity

class RootReadyForRequests(
  private val statusEntity: SharedProjectRootStatusEntity,
): () -> Boolean {
  override fun invoke(): Boolean = statusEntity.status.isReadyForRequests()
}

/*
 * True only while the status entity still exists and its root is not Ignored.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootStatusEntity

class RootStatusEnabled(
  private val statusEntity: SharedProjectRootStatusEntity,
): () -> Boolean {
  /**
   * The status is read only when the entity exists.
   */
  override fun invoke(): Boolean =
    statusEntity.exists() && statusEntity.status != ProjectRootStatus.Ignored
}

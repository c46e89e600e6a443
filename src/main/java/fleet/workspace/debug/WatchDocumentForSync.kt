/*
 * Supplier that reads the watch entity's documentForSync on every call, giving null when none is
 * set.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugWatchEntity
import fleet.common.document.DocumentEntity

private class WatchDocumentForSync(private val watchEntity: DebugWatchEntity) : () -> DocumentEntity? {
  override fun invoke(): DocumentEntity? {
    return watchEntity.documentForSync
  }
}

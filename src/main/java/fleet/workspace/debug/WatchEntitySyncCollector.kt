/*
 * Pushes each emitted document to the debug backend as the watch's expression, then stores its
 * text on the watch, marks every bound watch as fetching children, and drops the watch's sync
 * document.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookup

import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugWatchEntity
import fleet.common.document.DocumentEntity
import fleet.kernel.change
import fleet.protocol.debug.DebugExpressionId
import fleet.rpc.client.durable

import kotlinx.coroutines.flow.FlowCollector

private class WatchEntitySyncCollector(
  private val backend: DebugBackendService,
  private val expressionId: DebugExpressionId,
  private val watchEntity: DebugWatchEntity,
) : FlowCollector<DocumentEntity> {
  override suspend fun emit(value: DocumentEntity) {
    // The backend call finishes before the change below, so if it throws, the watch keeps its old
    // expression and sync document.
    durable {
      backend.createOrUpdateExpression(
        expressionId,
        value.uid,
        watchEntity.debuggerId
      )
    }

    change {
      watchEntity.expression = value.text.charSequence().toString()
      lookup(BoundDebugWatchEntity::debugWatchEntity, watchEntity).forEach {
        it.childrenSyncState = ChildrenSyncState.Fetching
      }

      // the expression has been sent to the backend, so the document is no longer needed
      watchEntity.documentForSync = null
    }
  }
}

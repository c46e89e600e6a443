/*
 * Inside a change, copies the presentation and action of a variable's newest update onto its
 * entity, and resets child syncing when the variable gains children.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableUpdateEntity
import fleet.kernel.change

internal suspend fun updateDebugVariable(updateEntity: DebugVariableUpdateEntity, debugVariableEntity: DebugVariableEntity) {
  change {
    // Several updates may exist for the same variable; only the one with the highest update number is applied.
    val latestUpdate = lookupImpl(DbContext.threadBound.impl,
                                  DebugVariableUpdateEntity::debugVariableId,
                                  updateEntity.debugVariableId,
                                  DebugVariableUpdateEntity::class).maxByOrNull { it.updateNumber }
    // When no update shares the id, the entity stays unchanged.
    latestUpdate?.let { latestData ->
      val hasChildren = debugVariableEntity.presentation.hasChildren
      debugVariableEntity.presentation = latestData.presentation
      debugVariableEntity.action = latestData.action

      // Only a false-to-true change resets the state: old false and new true sets NotFetched,
      // while true to false leaves the state unchanged.
      if (!hasChildren && latestData.presentation.hasChildren) {
        debugVariableEntity.childrenSyncState = ChildrenSyncState.NotFetched
      }
    }
  }
}

/*
 * Change action that deletes one captured debug session entity inside the shared part of the
 * change scope it is given.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugSessionEntity
import fleet.kernel.shared

private class DeleteObsoleteDebugSessionChange(private val debugSessionEntity: DebugSessionEntity) : (ChangeScope) -> Unit {
  override fun invoke(it: ChangeScope) {
    it.shared {
      delete(debugSessionEntity)
    }
  }
}

/*
 * Finds the single DebugVariableEntity whose debugVariableId equals the update entity's id,
 * reading the database bound to the current thread, so invoke needs a thread-bound DbContext.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableUpdateEntity

internal class DebugVariableEntityLookup(private val updateEntity: DebugVariableUpdateEntity) : () -> DebugVariableEntity? {
  override fun invoke(): DebugVariableEntity? {
    val prop = DebugVariableEntity::debugVariableId
    val value = updateEntity.debugVariableId
    // If the lookup yields nothing, single stays null and null is returned; found detects the
    // second match.
    var single: DebugVariableEntity? = null
    var found = false
    // at most one entity may match; more than one is an error
    for (element in lookupImpl(DbContext.threadBound.impl, prop, value, DebugVariableEntity::class)) {
      if (found) {
        throw IllegalArgumentException("Collection contains more than one matching element: $single, $element  searched prop $prop and value $value")
      }
      single = element
      found = true
    }
    return single
  }
}

/*
 * Returns, as a set, every breakpoint entity whose address attribute equals this document file's
 * address; the set is empty when none match.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.entities
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.document.DocumentFileEntity

internal class BreakpointsAtFileAddress(private val documentFile: DocumentFileEntity) : () -> Set<DebugBreakpointEntity> {
  override fun invoke(): Set<DebugBreakpointEntity> = entities(DebugBreakpointEntity.addressAttr, documentFile.fileAddress)
}

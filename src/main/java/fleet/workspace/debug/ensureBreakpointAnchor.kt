/*
 * Adds an anchor that ties a breakpoint to a document, unless the breakpoint already has one.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.document.DocumentFileEntity
import fleet.kernel.change

suspend fun ensureBreakpointAnchor(breakpoint: DebugBreakpointEntity, documentFile: DocumentFileEntity) {
  val existingAnchor : DebugBreakpointAnchorEntity? = lookupOne(DebugBreakpointAnchorEntity::debugBreakpointEntity, breakpoint)
  if (existingAnchor == null) {
    val document = documentFile.document
    // When the file has no document, no anchor is made and the call returns without error.
    if (document != null) {
      change {
        // The change is built first and then applied to the change scope.
        BreakpointAnchorChange(document, breakpoint)(this)
      }
    }
  }
}

/*
 * Makes sure each breakpoint in the set has an anchor for one document file; an empty set does
 * nothing.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity
import fleet.common.document.DocumentFileEntity
import fleet.kernel.withEntities

suspend fun ensureBreakpointAnchors(documentFile: DocumentFileEntity, breakpoints: Set<DebugBreakpointEntity>) {
  // The breakpoints are handled one after another, each in its own withEntities block.
  breakpoints.forEach { breakpoint ->
    withEntities(breakpoint) {
      ensureBreakpointAnchor(breakpoint, documentFile)
    }
  }
}

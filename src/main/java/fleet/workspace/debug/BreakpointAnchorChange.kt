/*
 * Inside a shared change, anchors a line breakpoint to its document. If the breakpoint's line
 * still exists, it creates a DebugBreakpointAnchorEntity tied to a left-sticky shared offset
 * anchor and to a document retainer; otherwise it deletes the breakpoint. Breakpoints that are not
 * a LineBreakpoint are left untouched.
 */
package fleet.workspace.debug

import andel.operation.Sticky
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentRetainer
import fleet.common.document.createSharedAnchor
import fleet.kernel.shared
import fleet.protocol.debug.LineBreakpoint

internal class BreakpointAnchorChange(
  private val documentEntity: DocumentEntity,
  private val breakpointEntity: DebugBreakpointEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared {
      val lines = documentEntity.text.lines()
      val breakpoint = breakpointEntity.debugBreakpoint.unwrap()
      if (breakpoint is LineBreakpoint) {
        val breakpointLine = breakpoint.line
        if (breakpointLine < lines.size) {
          val offset = DebugBreakpointEntity.breakpointLineOffsetByLine(documentEntity, breakpointLine)
          val offsetAnchor = createSharedAnchor(documentEntity, offset, Sticky.LEFT)
          // The anchor entity is created under the offset anchor's uid, so the two share one
          // identity.
          new(offsetAnchor.uid, DebugBreakpointAnchorEntity::class) {
            document = offsetAnchor.document
            documentRetainer = DocumentRetainer(this@shared, offsetAnchor.document)
            this.offsetAnchor = offsetAnchor
            debugBreakpointEntity = breakpointEntity
          }
        }
        else {
          // the breakpoint line no longer exists in the document
          delete(breakpointEntity)
        }
      }
    }
  }
}

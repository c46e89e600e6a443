/*
 * Pairs a breakpoint anchor with its offset anchor's offset, as a Long, keeping the anchor second.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.document.offset

private object BreakpointOffsetPair : (DebugBreakpointAnchorEntity) -> Pair<Long, DebugBreakpointAnchorEntity> {
  override fun invoke(anchor: DebugBreakpointAnchorEntity): Pair<Long, DebugBreakpointAnchorEntity> = anchor.offsetAnchor.offset to anchor
}

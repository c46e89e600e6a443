/*
 * Four tests drive the breakpoint workers through pluginTest. Each one makes breakpoints,
 * documents and roots in the database, waits with settle until the workers reach the expected
 * state, then checks the entities and what the root's backend recorded. The first test covers
 * anchors and how their lines follow edits. The second and third cover registration with a
 * backend, which depends on the root's status. The last one calls the registration and removal
 * steps directly.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootStatus
import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.Debuggee
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.Text
import fleet.common.document.edit
import fleet.kernel.change
import fleet.protocol.debug.DebugBreakpointId
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BreakpointsTest {
  private fun anchors() = byEntityType(DebugBreakpointAnchorEntity::class)

  /** A document "a", "bb", "ccc", "" (four lines) at the breakpoints' address. */
  private suspend fun addDocument() = change {
    val document = new(DocumentEntity::class) { text = Text("a\nbb\nccc\n") }
    new(DocumentFileEntity::class) {
      fileAddress = "file:///Main.kt"
      this.document = document
    }
    document
  }

  @Test
  fun `line breakpoints get one anchor each at their line start, past-the-end ones are deleted, and lines follow edits`() = pluginTest {
    // Both breakpoints exist before the document does, so their anchors must be made when the
    // document appears.
    val one = addBreakpoint("one", 1)
    val pastEnd = addBreakpoint("past-end", 4)
    val document = addDocument()
    settle { anchors().size == 1 && !pastEnd.exists() }
    val anchor = anchors().single()
    assertEquals(one, anchor.debugBreakpointEntity)
    assertEquals(2L, anchor.offset)
    assertEquals(1, anchor.line)

    addBreakpoint("two", 2)
    settle { anchors().size == 2 }
    change { edit(document, 0, 0, "new\n") }
    settle { anchors().map { it.line }.sorted() == listOf(2, 3) }
    assertEquals(6L, anchor.offset)
    assertEquals(2, anchors().size)
  }

  @Test
  fun `a ready root's backend gets each breakpoint, its anchor line and the id it gave, and loses their states with it`() = pluginTest {
    val root = addRoot(ProjectRootStatus.Opening, Debuggee(setOf("jvm"), codeLines = setOf(1)))
    val good = addBreakpoint("good", 1)
    val bad = addBreakpoint("bad", 2)
    addDocument()
    settle { anchors().size == 2 }
    assertTrue(root.backend.breakpoints.isEmpty())

    change { root.status.status = ProjectRootStatus.Ready }
    // The bad breakpoint is sent but its failed add leaves its id null, while the good one gets an
    // id and backend states.
    settle { bad.breakpointId == null && good.breakpointBackendStates.isNotEmpty() }
    assertEquals(DebugBreakpointId("good"), good.breakpointId)
    assertEquals(setOf(DebugBreakpointId("good")), root.backend.breakpoints.keys)
    // Both lines reach the backend even though only good was added, because line updates go out
    // for every anchored breakpoint.
    assertEquals(mapOf(DebugBreakpointId("good") to 1, DebugBreakpointId("bad") to 2), root.backend.breakpointLines)

    // Deleting the backend runs its dispose handler, which deletes each breakpoint's backend
    // states.
    change { delete(root.backend) }
    settle { good.breakpointBackendStates.isEmpty() }
  }

  @Test
  fun `launchBreakpointsForRoot skips an ignored root, registers on a ready one and removes a deleted breakpoint there`() = pluginTest { pluginScope ->
    val ignored = addRoot(ProjectRootStatus.Ignored, name = "ignored")
    val ready = addRoot(ProjectRootStatus.Ready, name = "ready")
    val breakpoint = addBreakpoint("bp", 0)
    // Both roots get the same call, so only their status can explain the different outcome.
    val jobs = listOf(ignored, ready).map { root -> launch { launchBreakpointsForRoot(root.root, root.backend, pluginScope) } }
    settle { DebugBreakpointId("bp") in ready.backend.breakpoints }
    assertTrue(ignored.backend.breakpoints.isEmpty())

    change { delete(breakpoint) }
    settle { ready.backend.deletedBreakpoints == listOf(DebugBreakpointId("bp")) }
    // The loops are cancelled so they do not outlive the test.
    jobs.forEach { it.cancel() }
  }

  @Test
  fun `a breakpoint is marked registered only when the add succeeds, and its removal deletes it on the backend and here`() = pluginTest {
    val root = addRoot(ProjectRootStatus.Opening, Debuggee(setOf("jvm"), codeLines = setOf(0)))
    val good = addBreakpoint("good", 0)
    val bad = addBreakpoint("bad", 5)
    awaitBackendRegistration(root.backend, good.breakpoint, good)
    awaitBackendRegistration(root.backend, bad.breakpoint, bad)
    assertTrue(good.registered)
    assertFalse(bad.registered)
    // The next assertion expects this call to clear the registered flag on good.
    applyBreakpointRegistration(good)
    assertFalse(good.registered)

    // Removal should delete the id on the backend and the entity by its uid; both the exists check
    // and the type query confirm the entity is gone.
    awaitBreakpointRemoval(root.backend, DebugBreakpointId("good"), good.uid)
    assertEquals(listOf(DebugBreakpointId("good")), root.backend.deletedBreakpoints)
    assertFalse(good.exists())
    assertNull(byEntityType(DebugBreakpointEntity::class).firstOrNull { it == good })
  }
}

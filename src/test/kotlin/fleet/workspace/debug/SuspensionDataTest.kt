/*
 * Tests how a suspension's stacks, frames and variables are fetched and kept. Each level is listed
 * only once it is requested, and a failed fetch stores the backend's message. Children come in
 * pages behind FetchMore placeholders, expansions create fetch actions, and variable actions
 * resolve to locations. Updates pushed by the backend apply to variables. Most tests start from
 * stoppedFrame, and the helpers read every variable in the database, so variable(name) needs
 * exactly one variable with that name.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.Location
import fleet.api.ProjectRootStatus
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugSuspensionEntity
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableEntityAction
import fleet.common.debug.DebugVariableEntityFetchAction
import fleet.common.debug.DebugVariableUpdateEntity
import fleet.common.debug.suspension
import fleet.kernel.change
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugVariableAction
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariableUpdate
import fleet.util.UID
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SuspensionDataTest {
  private fun variables() = byEntityType(DebugVariableEntity::class)
  /**
   * single throws if no variable, or more than one, has the name.
   */
  private fun variable(name: String) = variables().single { it.name == name }

  @Test
  fun `requested suspensions, stacks and frames get what the backend lists, and Running deletes it all`() = pluginTest {
    val (root, suspension) = stoppedFrame()
    assertEquals("main", byEntityType(DebugStackEntity::class).single().displayName)
    val frame = byEntityType(DebugStackFrameEntity::class).single()
    assertEquals("main()" to Location.FileLine("Main.kt", 3), frame.frameLabel to frame.location)
    // callback and nowhere have no type, so their type prints as "null".
    assertEquals(listOf("answer: Int = 42", "list: List = size 5", "callback: null = fun", "nowhere: null = fun"),
                 variables().map { "${it.name}: ${it.type} = ${it.value}" })

    // Running removes the suspension, and with it every stack, frame and variable under it.
    root.backend.push("s", DebugSessionState.Running)
    settle { !suspension.exists() }
    assertTrue(byEntityType(DebugStackEntity::class).isEmpty() && byEntityType(DebugStackFrameEntity::class).isEmpty() && variables().isEmpty())
  }

  @Test
  fun `a failed fetch stores the backend's message as the entity's error and creates nothing`() = pluginTest {
    // The root is Opening, so session "s" never starts, and the backend knows no suspension called
    // "ghost".
    val root = addRoot(ProjectRootStatus.Opening)
    val session = addSession("s")
    // The suspension is built directly against the backend and is already requested in the same
    // change.
    val ghost = change { DebugSuspensionEntity(DebugSessionState.Suspended("ghost"), session, root.backend).apply { isRequested = true } }
    settle { ghost.error != null }
    assertEquals("Unknown suspension ghost", ghost.error)
    // Running everything again shows that the failed fetch left no stack behind.
    advanceUntilIdle()
    assertTrue(byEntityType(DebugStackEntity::class).isEmpty())
  }

  @Test
  fun `expanding a FetchMore placeholder under a variable gives the variable its next children and deletes the placeholder`() = pluginTest {
    stoppedFrame()
    val list = variable("list")
    // Fetching is emitted straight to the collector. With pageSize 4, the five children a..e come
    // as a, b, c, d and a "..." placeholder.
    VariableChildrenCollector(list).emit(ChildrenSyncState.Fetching)
    assertEquals(listOf("a", "b", "c", "d", "..."), variables().filter { it.parent == list }.map { it.name })
    val placeholder = variable("...")
    // Expanding the placeholder fetches the next page, which holds only "e".
    change { placeholder.isExpanded = true }
    settle { !placeholder.exists() }
    assertEquals(listOf("a", "b", "c", "d", "e"), variables().filter { it.parent == list }.map { it.name })
  }

  @Test
  fun `each expansion makes a fetch action, but only a placeholder under a variable fetches anything`() = pluginTest {
    stoppedFrame()
    val frame = byEntityType(DebugStackFrameEntity::class).single()
    // This placeholder's parent is the frame, not a variable, so expanding it gets nothing.
    val topPlaceholder = change { DebugVariableEntity(DebugVariableId(UID("top")), frame, "...", null, null, null, DebugVariableAction.FetchMore(0)) }
    // Expanding true, false, true over two variables makes 2 + 0 + 2 = 4 fetch actions, since
    // collapsing makes none.
    for (expanded in listOf(true, false, true)) {
      change { listOf(variable("answer"), topPlaceholder).forEach { it.isExpanded = expanded } }
      advanceUntilIdle()
    }
    assertEquals(4, byEntityType(DebugVariableEntityFetchAction::class).size)
    // The expansions added no variables: answer has no children and the top placeholder is still
    // there.
    assertEquals(listOf("answer", "list", "callback", "nowhere", "..."), variables().map { it.name })
  }

  @Test
  fun `a variable action stores where it leads, and one that leads nowhere is dropped with the variable's action`() = pluginTest {
    stoppedFrame()
    val (toCallback, toNowhere) = change {
      listOf("callback", "nowhere").map { name -> new(DebugVariableEntityAction::class) { variable = variable(name) } }
    }
    // callback's action gets its location, while nowhere's action entity is deleted.
    settle { toCallback.location != null && !toNowhere.exists() }
    assertEquals(Location.FileLine("Main.kt", 9), toCallback.location)
    // The callback variable's action becomes RunDebugVariableAction, while nowhere's is cleared to
    // null.
    assertEquals(DebugVariableAction.RunDebugVariableAction, variable("callback").action)
    assertNull(variable("nowhere").action)
  }

  @Test
  fun `updates for a requested suspension are applied to the variable with their id, and one whose variable never comes is dropped`() = pluginTest {
    val (root, suspension) = stoppedFrame()
    val answer = variable("answer")
    // The update carries only a value; its name and type are null.
    root.backend.pushUpdate("s", suspension.suspensionId, DebugVariableUpdate(answer.debugVariableId, null, "43", null, null, null))
    settle { answer.value == "43" }
    // After the update the name is still "answer", while the type is null.
    assertEquals("answer" to null, answer.name to answer.type)

    val lateId = DebugVariableId(UID("late"))
    root.backend.pushUpdate("s", suspension.suspensionId, DebugVariableUpdate(lateId, "late", "new", null, null, null))
    // Both updates are held as entities: the applied one and the one whose variable does not exist
    // yet.
    settle { byEntityType(DebugVariableUpdateEntity::class).size == 2 }
    // Virtual time moves on by 10 001 ms before the variable for "late" is created.
    advanceTimeBy(10_001)
    val frame = byEntityType(DebugStackFrameEntity::class).single()
    // The variable comes too late, so the pending "new" value is not applied and "old" stays.
    val late = change { DebugVariableEntity(lateId, frame, "late", "old", null, null, null) }
    advanceUntilIdle()
    assertEquals("old", late.value)
  }
}

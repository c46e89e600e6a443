/*
 * Tests watches. A DebugWatchEntity keeps its expression on its backend under its expression id, a
 * BoundDebugWatchEntity evaluates that expression in a frame, and a ChildrenSyncCollector fed
 * through FetchingFilterFlow rebuilds the bound watch's variable. Every test uses the one
 * expression id "w" and binds to the single frame from stoppedFrame, so addWatch needs
 * stoppedFrame to have run first.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugWatchEntity
import fleet.common.debug.DebuggeeBackend
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.protocol.debug.DebugExpressionId
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class WatchesTest {
  private val id = DebugExpressionId("w")

  /** A watch of [expression] on [backend], bound to the stopped frame. */
  private suspend fun addWatch(backend: DebuggeeBackend, expression: String) = change {
    val watch = new(DebugWatchEntity::class) {
      this.backend = backend
      expressionId = id
      debuggerId = "jvm"
      this.expression = expression
    }
    watch to new(BoundDebugWatchEntity::class) {
      this.watch = watch
      // single() needs exactly one frame in the database.
      frame = byEntityType(DebugStackFrameEntity::class).single()
    }
  }

  @Test
  fun `a watch's expression is kept on its backend and a bound watch evaluates each change of it in its frame`() = pluginTest {
    val (root, _) = stoppedFrame()
    val (watch, bound) = addWatch(root.backend, "answer")
    // backend.expressions maps each expression id to its current text.
    settle { root.backend.expressions[id] == "answer" && bound.result != null }
    assertEquals("42", bound.result?.value)
    change { watch.expression = "list" }
    // "list" evaluates to "size 5", as program defines it.
    settle { root.backend.expressions[id] == "list" && bound.result?.value == "size 5" }
  }

  @Test
  fun `a deleted watch leaves its backend, a failed evaluation stores null and a blank expression is not evaluated`() = pluginTest {
    val (root, _) = stoppedFrame()
    // "missing" names no variable, so evaluating it fails.
    val (watch, bound) = addWatch(root.backend, "missing")
    settle { root.backend.expressions[id] == "missing" }
    advanceUntilIdle()
    assertNull(bound.result)
    change { watch.expression = "answer" }
    settle { bound.result?.value == "42" }
    // The blank expression still reaches the backend, but it is not evaluated, so the earlier "42"
    // stays.
    change { watch.expression = " " }
    settle { root.backend.expressions[id] == " " }
    advanceUntilIdle()
    assertEquals("42", bound.result?.value)

    change { delete(watch) }
    // Deleting the watch removes its id from the backend.
    settle { id !in root.backend.expressions }
  }

  @Test
  fun `ChildrenSyncCollector behind FetchingFilterFlow evaluates by expression id on Fetching and replaces the bound watch's variable`() = pluginTest {
    val (root, _) = stoppedFrame()
    val (watch, bound) = addWatch(root.backend, "answer")
    settle { root.backend.expressions[id] == "answer" }
    // The collector runs in the test scope and does nothing until the state becomes Fetching, so
    // it is cancelled at the end.
    val job = launch { FetchingFilterFlow(queryAsFlow { bound.childrenSyncState }).collect(ChildrenSyncCollector(bound)) }
    advanceUntilIdle()
    assertNull(bound.variable)

    change { bound.childrenSyncState = ChildrenSyncState.Fetching }
    settle { bound.childrenSyncState == ChildrenSyncState.Fetched }
    val first = bound.variable!!
    assertEquals("answer" to "42", first.name to first.value)

    change { watch.expression = "missing" }
    settle { root.backend.expressions[id] == "missing" }
    change { bound.childrenSyncState = ChildrenSyncState.Fetching }
    // The test waits for any state other than Fetching, so that a failure can be seen too.
    settle { bound.childrenSyncState != ChildrenSyncState.Fetching }
    assertEquals(ChildrenSyncState.FetchFailed("Cannot evaluate 'missing'"), bound.childrenSyncState)
    // A failed evaluation still gives a variable named after the expression, with the message as
    // its value, and the earlier variable is deleted.
    assertEquals("missing" to "Cannot evaluate 'missing'", bound.variable?.name to bound.variable?.value)
    assertFalse(first.exists())
    job.cancel()
  }
}

/*
 * Checks a debug session from start to end. A session asks for the "jvm" debugger, and only a
 * ready root whose backend serves it may take the session. Commands sent on the session's
 * commandsChannel reach that backend in order. States pushed by the backend replace the session's
 * suspension, and STOP removes the session and closes its channel. Other tests cover a failed
 * start, which is stored and raised as a notification; a run task that fixes the root; a finished
 * run; and, through StartThrowingBackend, a start that throws without a message or is cancelled
 * with its session.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import example.awaitValue
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.debug.DebugSuspensionEntity
import fleet.common.debug.DebugResult
import fleet.common.debug.Debuggee
import fleet.common.debug.DebuggeeBackend
import fleet.common.debug.suspension
import fleet.common.notifications.SharedBackendNotificationEntity
import fleet.common.run.api.RunStatus
import fleet.kernel.change
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionState
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.advanceUntilIdle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class DebugSessionTest {
  @Test
  fun `a session starts on a ready root serving its debugger, takes commands, follows suspensions and goes when its events end`() = pluginTest {
    // This backend holds the Main program but serves only "python", so session "s" must not pick
    // it.
    addRoot(debuggee = Debuggee(setOf("python"), mapOf("Main" to program)), name = "python")
    // This root serves "jvm" but is still Opening, so it must not be picked either.
    addRoot(ProjectRootStatus.Opening, name = "opening")
    val root = addRoot()
    val session = addSession("s")
    settle { session.connected }
    // With no suspension yet, sessionInfo does not return, and the call ends in a timeout.
    assertFailsWith<TimeoutCancellationException> { session.sessionInfo() }

    // The channel is non-null once the session is connected.
    session.commandsChannel!!.send(DebugSessionCommand.PAUSE)
    val first = awaitValue { session.suspension }
    val info = session.sessionInfo()
    assertEquals("s", info.debugSessionId)
    // Both the session info and the suspension name the third root's backend, the only ready one
    // serving "jvm".
    assertSame(root.backend, info.backend)
    assertSame(root.backend, first.backend)

    // A new Suspended state replaces the current suspension: the first entity is deleted, and
    // exactly one suspension remains.
    root.backend.push("s", DebugSessionState.Suspended("again"))
    settle { session.suspension?.suspensionId == "again" }
    assertFalse(first.exists())
    assertEquals(1, byEntityType(DebugSuspensionEntity::class).size)

    // The channel is kept here so that it can still be checked after the session entity is gone.
    val channel = session.commandsChannel!!
    channel.send(DebugSessionCommand.RESUME)
    settle { session.suspension == null }
    channel.send(DebugSessionCommand.STOP)
    // STOP ends the backend's events, after which the session entity is deleted and its channel
    // closed.
    settle { !session.exists() }
    assertTrue(channel.isClosedForSend)
    assertEquals(listOf(DebugSessionCommand.PAUSE, DebugSessionCommand.RESUME, DebugSessionCommand.STOP), root.backend.commands)
  }

  @Test
  fun `a failed start is stored and notified, a run task's root is the only one tried, and a terminal run ends its session`() = pluginTest {
    // Both roots are ready and serve "jvm", so only the run task can make "second" the one used.
    addRoot(name = "first")
    val second = addRoot(name = "second")
    // "Missing" is not in the debuggee's program map, so the backend's start fails with the
    // message checked below.
    val failed = addSession("failed", program = "Missing")
    settle { failed.sessionError != null }
    assertEquals("No program 'Missing' to debug", failed.sessionError)
    // The stored error is also the title of the one notification.
    assertEquals(listOf(failed.sessionError), byEntityType(SharedBackendNotificationEntity::class).map { it.title })
    assertNull(failed.commandsChannel)

    // runTaskRoot gives the parent run a request whose RunTask names the second root.
    val pinned = addSession("pinned", runTaskRoot = second.root)
    settle { pinned.connected }
    // The suspension that results from stopping the second backend shows the session started
    // there.
    second.backend.stop("pinned")
    assertSame(second.backend, awaitValue { pinned.suspension }.backend)

    // A Finished parent run ends the session.
    change { pinned.parent.status = RunStatus.Finished }
    settle { !pinned.exists() }
  }

  @Test
  fun `a start that throws without a message fails its session, and a start cancelled with its session is not reported`() = pluginTest {
    addRoot(backendClass = StartThrowingBackend::class)
    val thrown = addSession("thrown")
    // An exception with a null message still leaves a non-null sessionError.
    settle { thrown.sessionError != null }
    assertNull(thrown.commandsChannel)

    // "Hang" makes StartThrowingBackend wait until it is cancelled.
    val hanging = addSession("hanging", program = "Hang")
    advanceUntilIdle()
    // Deleting the session cancels its pending start.
    change { delete(hanging) }
    advanceUntilIdle()
    // Only the thrown start was reported; the cancelled one added no notification.
    assertEquals(listOf(thrown.sessionError), byEntityType(SharedBackendNotificationEntity::class).map { it.title })
  }
}

/** A backend whose start waits for the "Hang" program until it is cancelled, and otherwise throws an exception with no message. */
class StartThrowingBackend : DebuggeeBackend() {
  override suspend fun startSession(debuggerId: String, debugSessionId: String, projectRootId: ProjectRootId, parameters: Map<String, String>): DebugResult<Unit> =
    if (parameters["program"] == "Hang") awaitCancellation() else throw IllegalStateException()
}

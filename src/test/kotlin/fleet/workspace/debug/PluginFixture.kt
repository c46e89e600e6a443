/*
 * Shared fixtures for the debug plug-in tests. pluginTest runs a test body with the plug-in
 * started and always cancels it afterwards. addRoot, addSession and addBreakpoint each build their
 * entities in one change, and program is the default debuggee's content. settle lets every pending
 * coroutine run before it checks a condition. stoppedFrame drives a session from connection down
 * to a frame's variables, asking for one level at a time. Tests usually call addRoot before
 * addSession, settle until the session is connected, and only then drive the backend.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.byEntityType
import example.awaitValue
import example.startPlugin
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.ProjectRootsHookService
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugSuspensionEntity
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.Debuggee
import fleet.common.debug.DebuggeeBackend
import fleet.common.debug.ModelFrame
import fleet.common.debug.ModelStack
import fleet.common.debug.ModelVariable
import fleet.common.debug.suspension
import fleet.common.debug.wrap
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.api.RunEntity
import fleet.common.run.api.RunRequestEntity
import fleet.common.run.api.RunTask
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.LineBreakpoint
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlin.reflect.KClass
import kotlin.test.assertTrue

/** Runs [body] with the plug-in loaded and its workers started, as the example start does. */
fun pluginTest(body: suspend TestScope.(PluginScope) -> Unit) = runTest {
  // Passing runTest's coroutineContext puts the plug-in's coroutines on the test scheduler, which
  // is what lets advanceUntilIdle and advanceTimeBy drive them.
  val (pluginScope, _) = startPlugin(coroutineContext)
  try {
    body(pluginScope)
  }
  finally {
    // Cancelling in finally also stops the plug-in when body throws, so no plug-in coroutine
    // outlives the test.
    pluginScope.cancel()
  }
}

/** A program of one stack whose one frame has a number, a list of five, a function that leads to a line and one that leads nowhere. */
val program = listOf(ModelStack("main", listOf(ModelFrame("main()", Location.FileLine("Main.kt", 3), listOf(
  ModelVariable("answer", "42", "Int"),
  ModelVariable("list", "size 5", "List", "abcde".map { ModelVariable("$it", "1") }),
  ModelVariable("callback", "fun", location = Location.FileLine("Main.kt", 9)),
  ModelVariable("nowhere", "fun", location = Location.Unknown),
)))))

/**
 * Holds the three entities that addRoot creates, so a test can change the status or drive the
 * backend.
 */
class TestRoot(val root: SharedProjectRootEntity, val status: SharedProjectRootStatusEntity, val backend: DebuggeeBackend)

/** A project root whose provider serves a debugger backend of [debuggee] and reports [status] for it. */
suspend fun addRoot(
  status: ProjectRootStatus = ProjectRootStatus.Ready,
  debuggee: Debuggee = Debuggee(setOf("jvm"), mapOf("Main" to program), pageSize = 4),
  name: String = "root",
  backendClass: KClass<out DebuggeeBackend> = DebuggeeBackend::class,
): TestRoot = change {
  // Each root gets its own provider, so backends of different roots never share one.
  val provider = new(ServiceProviderEntity::class) { this.name = name }
  val root = new(SharedProjectRootEntity::class) { id = ProjectRootId(name) }
  val statusEntity = new(SharedProjectRootStatusEntity::class) {
    this.root = root
    this.status = status
    // The hook service's provider is the link from this status entity to the backend created
    // below.
    projectRootService = new(ProjectRootsHookService::class) { this.provider = provider }
  }
  // backendClass lets a test use a subclass such as StartThrowingBackend. The default pageSize = 4
  // makes the five children of "list" arrive as four plus a placeholder.
  val backend = new(backendClass) {
    this.provider = provider
    this.debuggee = debuggee
  }
  TestRoot(root, statusEntity, backend)
}

/**
 * The same id is used for the wrapped LineBreakpoint and for breakpointId, so the two always
 * match.
 */
suspend fun addBreakpoint(id: String, line: Int, address: String = "file:///Main.kt") = change {
  new(DebugBreakpointEntity::class) {
    this.address = address
    debugBreakpoint = wrap(LineBreakpoint(DebugBreakpointId(id), line))
    breakpointId = DebugBreakpointId(id)
  }
}

/**
 * Every session asks for debugger "jvm" and passes program as the "program" parameter, which the
 * backend looks up in its debuggee.
 */
suspend fun addSession(id: String, program: String = "Main", runTaskRoot: SharedProjectRootEntity? = null) = change {
  new(DebugSessionEntity::class) {
    debugSessionId = id
    debuggerId = "jvm"
    parameters = mapOf("program" to program)
    parent = new(RunEntity::class) {
      // Without runTaskRoot the run has no request, so any ready root serving "jvm" may take the
      // session.
      request = runTaskRoot?.let { root -> new(RunRequestEntity::class) { runTask = RunTask(root) } }
    }
  }
}

/** Lets the plug-in run until it has nothing left to do, then checks [condition]. */
fun TestScope.settle(condition: () -> Boolean) {
  // advanceUntilIdle runs every coroutine on the test scheduler until none has work left, so
  // condition is checked once and not polled.
  advanceUntilIdle()
  assertTrue(condition(), "the plug-in settled otherwise")
}

/** Stops session "s" once and requests its suspension, stack and frame in turn: nothing comes before it is requested. */
suspend fun TestScope.stoppedFrame(): Pair<TestRoot, DebugSuspensionEntity> {
  val root = addRoot()
  val session = addSession("s")
  settle { session.connected }
  // Stopping the session makes the backend report a suspension.
  root.backend.stop("s")
  val suspension = awaitValue { session.suspension }
  // Letting everything run first means an empty result below shows the stack was not created; it
  // is not just work still pending.
  advanceUntilIdle()
  assertTrue(byEntityType(DebugStackEntity::class).isEmpty())
  // Setting isRequested is what makes the stacks get fetched, and each lower level below waits on
  // its own flag the same way.
  change { suspension.isRequested = true }
  val stack = awaitValue { byEntityType(DebugStackEntity::class).singleOrNull() }
  advanceUntilIdle()
  assertTrue(byEntityType(DebugStackFrameEntity::class).isEmpty())
  change { stack.isRequested = true }
  val frame = awaitValue { byEntityType(DebugStackFrameEntity::class).singleOrNull() }
  advanceUntilIdle()
  assertTrue(byEntityType(DebugVariableEntity::class).isEmpty())
  change { frame.isRequested = true }
  // settle is used here because several variables appear at once, where singleOrNull would give
  // null.
  settle { byEntityType(DebugVariableEntity::class).isNotEmpty() }
  return root to suspension
}

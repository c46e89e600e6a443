// The example start: does the host's part (creates the plug-in scope, loads DebugWorkspacePlugin,
// runs its workers), then gives it one project root with a debugger backend, a document with two
// line breakpoints and one debug session, and prints what the plug-in made of them.
package example

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.Db
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.ProjectRootsHookService
import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.Debuggee
import fleet.common.debug.DebuggeeBackend
import fleet.common.debug.ModelFrame
import fleet.common.debug.ModelStack
import fleet.common.debug.ModelVariable
import fleet.common.debug.suspension
import fleet.common.debug.wrap
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.Text
import fleet.common.document.edit
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.RunEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitForNotNull
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.LineBreakpoint
import fleet.workspace.debug.DebugWorkspacePlugin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlin.coroutines.CoroutineContext

/**
 * The host's part: an empty database, the plug-in scope, the plug-in loaded and its workers started
 * (the caller shares their thread and lets them run before it goes on).
 */
suspend fun startPlugin(context: CoroutineContext): Pair<PluginScope, ContributionScope> {
  // Starts from an empty database before any entity is made.
  Db.reset()
  val pluginScope = PluginScope(context)
  val contributions = ContributionScope()
  with(DebugWorkspacePlugin()) { contributions.load(pluginScope) }
  // Each worker runs as its own coroutine in the plug-in scope, so cancelling that scope at the
  // end stops them all.
  contributions.workers.forEach { worker -> pluginScope.launch { worker() } }
  // runBlocking has one thread, so yielding lets the workers start before main makes any entities.
  yield()
  return pluginScope to contributions
}

/** The value once it is there; fails after ten seconds. */
suspend fun <T : Any> awaitValue(value: () -> T?): T = withTimeout(10_000) { waitForNotNull(value) }

fun main() = runBlocking {
  val (pluginScope, contributions) = startPlugin(coroutineContext)
  println("loaded: ${contributions.entityTypes.size} entity type, services ${contributions.services}, ${contributions.workers.size} workers")

  // All setup entities are made in one change and returned as a triple for the later steps.
  val (root, status, document) = change {
    val provider = new(ServiceProviderEntity::class) { name = "backend" }
    val root = new(SharedProjectRootEntity::class) { id = ProjectRootId("demo") }
    val status = new(SharedProjectRootStatusEntity::class) {
      this.root = root
      // The hook service ties this root's status to the provider; availability is later found by
      // going from the backend's provider to the hook service, then to the status, then to the
      // root.
      projectRootService = new(ProjectRootsHookService::class) { this.provider = provider }
    }
    val document = new(DocumentEntity::class) { text = Text("fun main() {\n  val answer = 42\n  println(answer)\n  return\n}\n") }
    new(DocumentFileEntity::class) {
      fileAddress = "file:///demo/Main.kt"
      this.document = document
    }
    // Lines count from zero, so these breakpoints sit on "val answer = 42" and "println(answer)".
    for ((id, line) in listOf("bp-1" to 1, "bp-2" to 2)) {
      new(DebugBreakpointEntity::class) {
        address = "file:///demo/Main.kt"
        debugBreakpoint = wrap(LineBreakpoint(DebugBreakpointId(id), line))
        // Preset to the same id; registration later overwrites it with whatever the backend
        // returns, or with null when the add fails.
        breakpointId = DebugBreakpointId(id)
      }
    }
    Triple(root, status, document)
  }
  // One stack named main with one frame and two variables, which the stack, frame and variable
  // steps at the end print.
  val program = listOf(ModelStack("main", listOf(
    ModelFrame("main()", Location.FileLine("Main.kt", 2), listOf(ModelVariable("answer", "42", "Int"), ModelVariable("args", "[]", "Array<String>"))),
  )))
  val backend = change {
    new(DebuggeeBackend::class) {
      // Taking the provider through the status links this backend to the root, which is the link
      // the availability check follows back.
      provider = status.projectRootService.provider
      // The debugger id "jvm" and the program key "Main" are what the session below asks for.
      debuggee = Debuggee(setOf("jvm"), mapOf("Main" to program))
    }
  }
  // Registering breakpoints with the backend waits for Ready, so this change starts it.
  change { status.status = ProjectRootStatus.Ready }

  // Null until both anchors exist, each sits on its breakpoint's line plus shift, and each
  // breakpoint has backend states; awaitValue keeps waiting while it is null.
  fun anchorsOnLines(shift: Int) = byEntityType(DebugBreakpointAnchorEntity::class).takeIf { anchors ->
    anchors.size == 2 && anchors.all { it.line == (it.debugBreakpointEntity.breakpoint as LineBreakpoint).line + shift && it.debugBreakpointEntity.breakpointBackendStates.isNotEmpty() }
  }
  val anchors = awaitValue { anchorsOnLines(0) }
  for (anchor in anchors) {
    println("anchor of ${anchor.debugBreakpointEntity.breakpoint.id.id} at offset ${anchor.offset}, line ${anchor.line}; backend gave id ${anchor.debugBreakpointEntity.breakpointId?.id}")
  }
  // Inserting the 8 characters of one line on top moves the anchors to offsets 21 and 39, so their
  // recomputed lines become 2 and 3.
  change { edit(document, 0, 0, "// demo\n") }
  println("after a line is inserted on top: anchor lines ${awaitValue { anchorsOnLines(1) }.map { it.line }}")
  // With the root Ready, the availability worker sets Available.
  awaitValue { root.debugAvailability.takeIf { it == DebugAvailability.Available } }
  println("debug availability of root ${root.id.id}: ${root.debugAvailability}")

  val session = change {
    new(DebugSessionEntity::class) {
      debugSessionId = "session-1"
      debuggerId = "jvm"
      // The session is started on a ready root whose backend lists the debugger id "jvm".
      parent = new(RunEntity::class) {}
      parameters = mapOf("program" to "Main")
    }
  }
  // connected turns true only after the backend accepts the connection, and the commands channel
  // exists by then.
  awaitValue { session.takeIf { it.connected } }
  println("session ${session.debugSessionId} connected")
  // A Suspended event from the backend becomes the session's single suspension entity.
  session.commandsChannel!!.send(DebugSessionCommand.PAUSE)
  val suspension = awaitValue { session.suspension }
  println("session suspended: ${suspension.suspensionId}")
  // Stacks are fetched only once the suspension is requested; frames and variables below work the
  // same way, each waiting on its own owner.
  change { suspension.isRequested = true }
  val stack = awaitValue { byEntityType(DebugStackEntity::class).firstOrNull { it.suspension == suspension } }
  println("stacks: ${byEntityType(DebugStackEntity::class).map { it.displayName }}")
  change { stack.isRequested = true }
  val frame = awaitValue { byEntityType(DebugStackFrameEntity::class).firstOrNull { it.stack == stack } }
  println("frames: ${byEntityType(DebugStackFrameEntity::class).map { "${it.frameLabel} at ${it.location}" }}")
  change { frame.isRequested = true }
  // ifEmpty turns an empty list into null, so the wait goes on until variables arrive.
  awaitValue { byEntityType(DebugVariableEntity::class).ifEmpty { null } }
  println("variables: ${byEntityType(DebugVariableEntity::class).map { "${it.name}: ${it.type} = ${it.value}" }}")
  // Stops the workers launched in the plug-in scope.
  pluginScope.cancel()
}

// Stand-in for a project root's debugger backend: answers every call from a small debuggee model
// (the Debuggee it is given) and records what it is sent. Not a debugger; nothing is a fixed answer.
package fleet.common.debug

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.common.document.DocumentEntity
import fleet.kernel.change
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugEvaluateContext
import fleet.protocol.debug.DebugExpressionId
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugStack
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableAction
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.protocol.debug.DebugVariableUpdate
import fleet.protocol.debug.FleetBreakpoint
import fleet.protocol.debug.LineBreakpoint
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/** A variable of the debuggee; one with a [location] has an action that leads there. */
class ModelVariable(
  val name: String,
  val value: String,
  val type: String? = null,
  val children: List<ModelVariable> = emptyList(),
  val location: Location? = null,
)

class ModelFrame(val label: String, val location: Location, val variables: List<ModelVariable>)

class ModelStack(val name: String, val frames: List<ModelFrame>)

/**
 * What a backend debugs: the debuggers it serves; the programs that sessions run, by the session's
 * "program" parameter, each showing its stacks at every stop; the lines that hold code (any line
 * when null); and how many variables one call lists before a FetchMore placeholder.
 */
class Debuggee(
  val debuggerIds: Set<String>,
  val programs: Map<String, List<ModelStack>> = emptyMap(),
  val codeLines: Set<Int>? = null,
  val pageSize: Int = 100,
)

open class DebuggeeBackend : DebugBackendService(), DebugBackendApi {
  var debuggee = Debuggee(emptySet())
  val breakpoints = LinkedHashMap<DebugBreakpointId, FleetBreakpoint>()
  val breakpointLines = LinkedHashMap<DebugBreakpointId, Int>()
  val deletedBreakpoints = mutableListOf<DebugBreakpointId>()
  val expressions = LinkedHashMap<DebugExpressionId, String>()
  val commands = mutableListOf<DebugSessionCommand>()
  private val sessions = HashMap<String, Session>()
  private val variables = HashMap<DebugVariableId, ModelVariable>()

  private class Session(val stacks: List<ModelStack>) {
    val events = Channel<DebugSessionState>(Channel.UNLIMITED)
    val suspensions = mutableSetOf<String>()
    val updates = HashMap<String, MutableSharedFlow<DebugVariableUpdate>>()
  }

  override val debuggerIds get() = debuggee.debuggerIds
  override fun getSupportedDebuggers(): Flow<Set<String>> = flowOf(debuggee.debuggerIds)

  private fun <T> failure(message: String): DebugResult<T> = RpcResult.Failure(DebugQueryFailure(message))

  override suspend fun addBreakpoint(breakpoint: FleetBreakpoint): DebugResult<DebugBreakpointId> {
    val line = (breakpoint as? LineBreakpoint)?.line
    if (line != null && debuggee.codeLines?.contains(line) == false) return failure("No code at line ${line + 1}")
    breakpoints[breakpoint.id] = breakpoint
    change {
      for (entity in byEntityType(DebugBreakpointEntity::class).filter { it.breakpoint.id == breakpoint.id }) {
        new(DebugBreakpointBackendStateEntity::class) {
          breakpointEntity = entity
          backend = this@DebuggeeBackend
        }
      }
    }
    return RpcResult.Success(breakpoint.id)
  }

  override suspend fun updateBreakpoint(breakpoint: FleetBreakpoint, line: Int): DebugResult<Unit> {
    breakpointLines[breakpoint.id] = line
    return updateBreakpoint(breakpoint)
  }

  override suspend fun updateBreakpoint(breakpoint: FleetBreakpoint): DebugResult<Unit> {
    if (breakpoint.id !in breakpoints) return failure("Unknown breakpoint ${breakpoint.id.id}")
    breakpoints[breakpoint.id] = breakpoint
    return RpcResult.Success(Unit)
  }

  override suspend fun deleteBreakpoint(breakpointId: DebugBreakpointId): DebugResult<Unit> {
    breakpoints.remove(breakpointId) ?: return failure("Unknown breakpoint ${breakpointId.id}")
    deletedBreakpoints += breakpointId
    return RpcResult.Success(Unit)
  }

  override suspend fun startSession(debuggerId: String, debugSessionId: String, projectRootId: ProjectRootId, parameters: Map<String, String>): DebugResult<Unit> {
    if (debuggerId !in debuggee.debuggerIds) return failure("Debugger $debuggerId is not served here")
    val program = parameters["program"]
    val stacks = debuggee.programs[program] ?: return failure("No program '$program' to debug")
    sessions[debugSessionId] = Session(stacks)
    return RpcResult.Success(Unit)
  }

  /** The session's events: those pushed, and those its commands give; they end on STOP or [end]. */
  override suspend fun connectToSession(debugSessionId: String, commands: Flow<DebugSessionCommand>): DebugResult<RpcFlow<DebugSessionState>> {
    val session = sessions[debugSessionId] ?: return failure("Unknown session $debugSessionId")
    return RpcResult.Success(RpcFlow(channelFlow {
      val answering = launch {
        commands.collect { command ->
          this@DebuggeeBackend.commands += command
          when (command) {
            DebugSessionCommand.RESUME -> push(debugSessionId, DebugSessionState.Running)
            DebugSessionCommand.PAUSE -> stop(debugSessionId)
            DebugSessionCommand.STEP_OVER -> {
              push(debugSessionId, DebugSessionState.Running)
              stop(debugSessionId)
            }
            DebugSessionCommand.STOP -> end(debugSessionId)
          }
        }
      }
      for (event in session.events) send(event)
      answering.cancel()
    }))
  }

  /** Sends [state] as the session's next event. */
  fun push(debugSessionId: String, state: DebugSessionState) {
    val session = checkNotNull(sessions[debugSessionId]) { "Unknown session $debugSessionId" }
    if (state is DebugSessionState.Suspended) session.suspensions += state.suspensionId
    session.events.trySend(state)
  }

  /** The debuggee stops: the session is suspended under a new suspension id. */
  fun stop(debugSessionId: String) =
    push(debugSessionId, DebugSessionState.Suspended("$debugSessionId-${sessions.getValue(debugSessionId).suspensions.size + 1}"))

  /** The debuggee ends: so do the session's events. */
  fun end(debugSessionId: String) {
    sessions[debugSessionId]?.events?.close()
  }

  /** Streams [update] to whoever follows the variables of the suspension. */
  fun pushUpdate(debugSessionId: String, suspensionId: String, update: DebugVariableUpdate) {
    check(checkNotNull(updates(debugSessionId, suspensionId)) { "Unknown session $debugSessionId" }.tryEmit(update))
  }

  private fun updates(debugSessionId: String, suspensionId: String) =
    sessions[debugSessionId]?.updates?.getOrPut(suspensionId) { MutableSharedFlow(replay = 64) }

  private fun stacks(debugSessionId: String, suspensionId: String): List<ModelStack>? =
    sessions[debugSessionId]?.takeIf { suspensionId in it.suspensions }?.stacks

  private fun frame(debugSessionId: String, suspensionId: String, frameId: String): ModelFrame? {
    val (stack, frame) = frameId.split("/").map { it.toIntOrNull() ?: return null }.takeIf { it.size == 2 } ?: return null
    return stacks(debugSessionId, suspensionId)?.getOrNull(stack)?.frames?.getOrNull(frame)
  }

  override suspend fun listStacks(debugSessionId: String, suspensionId: String): DebugResult<List<DebugStack>> {
    val stacks = stacks(debugSessionId, suspensionId) ?: return failure("Unknown suspension $suspensionId")
    return RpcResult.Success(stacks.mapIndexed { i, stack -> DebugStack("$i", stack.name, i.toLong()) })
  }

  override suspend fun listStackFrames(debugSessionId: String, suspensionId: String, debugStackId: String): DebugResult<List<DebugStackFrame>> {
    val stack = stacks(debugSessionId, suspensionId)?.getOrNull(debugStackId.toIntOrNull() ?: -1)
      ?: return failure("Unknown stack $debugStackId")
    return RpcResult.Success(stack.frames.mapIndexed { j, frame -> DebugStackFrame("$debugStackId/$j", j, frame.label, frame.location) })
  }

  override suspend fun listFrameVariables(debugSessionId: String, suspensionId: String, debugStackFrameId: String): DebugResult<List<DebugVariable>> {
    val frame = frame(debugSessionId, suspensionId, debugStackFrameId) ?: return failure("Unknown frame $debugStackFrameId")
    return RpcResult.Success(page(frame.variables, 0, "$debugSessionId/$suspensionId/$debugStackFrameId"))
  }

  override suspend fun listVariableChildren(debugSessionId: String, suspensionId: String, debugVariableId: DebugVariableId): DebugResult<List<DebugVariable>> =
    listVariableChildren(debugSessionId, suspensionId, debugVariableId, DebugVariableAction.FetchMore(0))

  override suspend fun listVariableChildren(
    debugSessionId: String, suspensionId: String, debugVariableId: DebugVariableId, action: DebugVariableAction.FetchMore,
  ): DebugResult<List<DebugVariable>> {
    val variable = variables[debugVariableId] ?: return failure("Unknown variable ${debugVariableId.uid.id}")
    return RpcResult.Success(page(variable.children, action.offset, debugVariableId.uid.id))
  }

  /** Up to a page of [all] from [from] on; a FetchMore placeholder stands for the rest. */
  private fun page(all: List<ModelVariable>, from: Int, path: String): List<DebugVariable> {
    val next = from + debuggee.pageSize
    val shown = all.drop(from).take(debuggee.pageSize).mapIndexed { k, variable -> describe(variable, from + k, "$path/${variable.name}") }
    if (next >= all.size) return shown
    val placeholder = DebugVariablePresentation("...", "${all.size - next} more", null, null, ": ", false)
    return shown + DebugVariable(DebugVariableId(UID("$path/...$next")), next, DebugVariableAction.FetchMore(next), placeholder)
  }

  private fun describe(variable: ModelVariable, idx: Int, path: String): DebugVariable {
    val id = DebugVariableId(UID(path))
    variables[id] = variable
    val presentation = DebugVariablePresentation(variable.name, variable.value, variable.type, null, ": ", variable.children.isNotEmpty())
    return DebugVariable(id, idx, variable.location?.let { DebugVariableAction.RunDebugVariableAction }, presentation)
  }

  override suspend fun runVariableAction(debugSessionId: String, suspensionId: String, debugVariableId: DebugVariableId): DebugResult<Location?> {
    val variable = variables[debugVariableId] ?: return failure("Unknown variable ${debugVariableId.uid.id}")
    return RpcResult.Success(variable.location)
  }

  /** The updates streamed for the suspension; none for an unknown session. */
  override fun listVariableUpdates(debugSessionId: String, suspensionId: String): Flow<DebugVariableUpdate> =
    updates(debugSessionId, suspensionId) ?: emptyFlow()

  override suspend fun subscribeForVariablesUpdates(debugSessionId: String, suspensionId: String): DebugResult<RpcFlow<DebugVariableUpdate>> =
    RpcResult.Success(RpcFlow(listVariableUpdates(debugSessionId, suspensionId)))

  override suspend fun addWatch(expressionId: DebugExpressionId, expression: String): DebugResult<Unit> {
    expressions[expressionId] = expression
    return RpcResult.Success(Unit)
  }

  override suspend fun deleteWatch(expressionId: DebugExpressionId): DebugResult<Unit> {
    expressions.remove(expressionId) ?: return failure("Unknown expression ${expressionId.id}")
    return RpcResult.Success(Unit)
  }

  override suspend fun createOrUpdateExpression(expressionId: DebugExpressionId, documentUid: UID, debuggerId: String): DebugResult<Unit> {
    val document = byEntityType(DocumentEntity::class).firstOrNull { it.uid == documentUid } ?: return failure("Unknown document ${documentUid.id}")
    return addWatch(expressionId, document.text.charSequence().toString())
  }

  override suspend fun removeExpression(expressionId: DebugExpressionId): DebugResult<Unit> = deleteWatch(expressionId)

  /** The value of the frame's variable named by [expression]. */
  override suspend fun evaluate(debugSessionId: String, suspensionId: String, debugStackFrameId: String, expression: String): DebugResult<DebugVariable> {
    val frame = frame(debugSessionId, suspensionId, debugStackFrameId) ?: return failure("Unknown frame $debugStackFrameId")
    val variable = frame.variables.firstOrNull { it.name == expression.trim() } ?: return failure("Cannot evaluate '$expression'")
    return RpcResult.Success(describe(variable, 0, "$debugSessionId/$suspensionId/$debugStackFrameId/=$expression"))
  }

  override suspend fun evaluate(
    debugSessionId: String, suspensionId: String, debugStackFrameId: String, context: DebugEvaluateContext, expressionId: DebugExpressionId,
  ): DebugResult<DebugVariable> {
    val expression = expressions[expressionId] ?: return failure("Unknown expression ${expressionId.id}")
    return evaluate(debugSessionId, suspensionId, debugStackFrameId, expression)
  }
}

// Stand-in for the host's debugger backend service (fleet.common.debug): the service entity whose
// calls go to a project root's debugger. Not the host's code; DebuggeeBackend answers the calls.
package fleet.common.debug

import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.common.topology.ServiceEntity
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
import fleet.protocol.debug.DebugVariableUpdate
import fleet.protocol.debug.FleetBreakpoint
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

typealias DebugResult<T> = RpcResult<T, DebugQueryFailure>

abstract class DebugBackendService : ServiceEntity() {
  /** The debuggers this backend serves, as the plug-in last heard. */
  var supportedDebuggers: Set<String>? = null

  abstract val debuggerIds: Set<String>
  abstract fun getSupportedDebuggers(): Flow<Set<String>>

  abstract suspend fun addBreakpoint(breakpoint: FleetBreakpoint): DebugResult<DebugBreakpointId>
  abstract suspend fun updateBreakpoint(breakpoint: FleetBreakpoint, line: Int): DebugResult<Unit>
  abstract suspend fun updateBreakpoint(breakpoint: FleetBreakpoint): DebugResult<Unit>
  abstract suspend fun deleteBreakpoint(breakpointId: DebugBreakpointId): DebugResult<Unit>

  abstract suspend fun startSession(debuggerId: String, debugSessionId: String, projectRootId: ProjectRootId, parameters: Map<String, String>): DebugResult<Unit>
  abstract suspend fun connectToSession(debugSessionId: String, commands: Flow<DebugSessionCommand>): DebugResult<RpcFlow<DebugSessionState>>

  abstract suspend fun listStacks(debugSessionId: String, suspensionId: String): DebugResult<List<DebugStack>>
  abstract suspend fun listStackFrames(debugSessionId: String, suspensionId: String, debugStackId: String): DebugResult<List<DebugStackFrame>>
  abstract suspend fun listFrameVariables(debugSessionId: String, suspensionId: String, debugStackFrameId: String): DebugResult<List<DebugVariable>>
  abstract suspend fun listVariableChildren(
    debugSessionId: String, suspensionId: String, debugVariableId: DebugVariableId, action: DebugVariableAction.FetchMore,
  ): DebugResult<List<DebugVariable>>
  abstract suspend fun runVariableAction(debugSessionId: String, suspensionId: String, debugVariableId: DebugVariableId): DebugResult<Location?>
  abstract fun listVariableUpdates(debugSessionId: String, suspensionId: String): Flow<DebugVariableUpdate>
  abstract suspend fun subscribeForVariablesUpdates(debugSessionId: String, suspensionId: String): DebugResult<RpcFlow<DebugVariableUpdate>>

  abstract suspend fun addWatch(expressionId: DebugExpressionId, expression: String): DebugResult<Unit>
  abstract suspend fun deleteWatch(expressionId: DebugExpressionId): DebugResult<Unit>
  abstract suspend fun createOrUpdateExpression(expressionId: DebugExpressionId, documentUid: UID, debuggerId: String): DebugResult<Unit>
  abstract suspend fun removeExpression(expressionId: DebugExpressionId): DebugResult<Unit>
  abstract suspend fun evaluate(debugSessionId: String, suspensionId: String, debugStackFrameId: String, expression: String): DebugResult<DebugVariable>
  abstract suspend fun evaluate(
    debugSessionId: String, suspensionId: String, debugStackFrameId: String, context: DebugEvaluateContext, expressionId: DebugExpressionId,
  ): DebugResult<DebugVariable>
}

// Stand-in for the host's debugger protocol types (fleet.protocol.debug): what the plug-in and a
// root's debugger backend exchange. Not the host's code.
package fleet.protocol.debug

import fleet.api.Location
import fleet.api.RpcResult
import fleet.util.UID

data class DebugBreakpointId(val id: String)

data class DebugExpressionId(val id: String)

data class DebugVariableId(val uid: UID)

data class DebugQueryFailure(val message: String)

sealed interface FleetBreakpoint {
  val id: DebugBreakpointId
  val enabled: Boolean
}

data class LineBreakpoint(override val id: DebugBreakpointId, val line: Int, override val enabled: Boolean = true) : FleetBreakpoint

/** The commands that a session's commands channel carries. */
enum class DebugSessionCommand { RESUME, PAUSE, STEP_OVER, STOP }

sealed interface DebugSessionState {
  data class Suspended(val suspensionId: String) : DebugSessionState
  data object Running : DebugSessionState
}

enum class DebugEvaluateContext { Watch }

data class DebugStack(val debugStackId: String, val displayName: String, val stackPointer: Long)

data class DebugStackFrame(val debugStackFrameId: String, val frameIndex: Int, val frameLabel: String, val location: Location)

data class DebugVariablePresentation(
  val name: String,
  val value: String?,
  val type: String?,
  val presentationFlags: Set<String>?,
  val separator: String,
  val hasChildren: Boolean,
)

sealed interface DebugVariableAction {
  /** A placeholder that stands for the children not yet fetched. */
  data class FetchMore(val offset: Int) : DebugVariableAction
  /** A variable that leads somewhere, such as a function to its source. */
  data object RunDebugVariableAction : DebugVariableAction
}

data class DebugVariable(
  val debugVariableId: DebugVariableId,
  val idx: Int,
  val action: DebugVariableAction?,
  val presentation: DebugVariablePresentation,
) {
  val name get() = presentation.name
  val value get() = presentation.value
  val type get() = presentation.type
  val presentationFlags get() = presentation.presentationFlags
}

data class DebugVariableUpdate(
  val debugVariableId: DebugVariableId,
  val name: String?,
  val value: String?,
  val type: String?,
  val presentationFlags: Set<String>?,
  val action: DebugVariableAction?,
)

/** The debugger's side as a remote API. */
interface DebugBackendApi {
  suspend fun listVariableChildren(
    debugSessionId: String,
    suspensionId: String,
    debugVariableId: DebugVariableId,
  ): RpcResult<List<DebugVariable>, DebugQueryFailure>
}

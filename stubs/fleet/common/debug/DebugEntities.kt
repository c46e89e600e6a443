// Stand-in for the host's debugger entities (fleet.common.debug): breakpoints, sessions,
// suspensions, stacks, frames, variables and watches, with the factories the plug-in calls. Not
// the host's code.
package fleet.common.debug

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.SimpleEntity
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.Location
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentRetainer
import fleet.common.document.SharedAnchorEntity
import fleet.common.document.offset
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunEntity
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugExpressionId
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
import kotlinx.coroutines.channels.Channel

sealed interface ChildrenSyncState {
  data object NotFetched : ChildrenSyncState
  data object Fetching : ChildrenSyncState
  data object Fetched : ChildrenSyncState
  data class FetchFailed(val message: String) : ChildrenSyncState
}

/** An entity whose children come from the debugger: it is fetched once requested. */
abstract class DebugEntity : SimpleEntity() {
  var isRequested: Boolean = false
  var error: String? = null
  var childrenSyncState: ChildrenSyncState = ChildrenSyncState.NotFetched
  var index: Int = 0
}

/** A breakpoint as stored: the payload is kept wrapped. */
data class WrappedBreakpoint(private val breakpoint: FleetBreakpoint) {
  fun unwrap(): FleetBreakpoint? = breakpoint
}

fun wrap(breakpoint: FleetBreakpoint) = WrappedBreakpoint(breakpoint)

class DebugBreakpointEntity : SimpleEntity() {
  /** The address of the file the breakpoint is in. */
  lateinit var address: String
  lateinit var debugBreakpoint: WrappedBreakpoint
  var breakpointId: DebugBreakpointId? = null
  var registered: Boolean = false

  val breakpoint: FleetBreakpoint get() = checkNotNull(debugBreakpoint.unwrap())
  val anchor: DebugBreakpointAnchorEntity? get() = lookupOne(DebugBreakpointAnchorEntity::debugBreakpointEntity, this)
  val breakpointBackendStates: Set<DebugBreakpointBackendStateEntity>
    get() = lookup(DebugBreakpointBackendStateEntity::breakpointEntity, this)

  companion object : EntityType<DebugBreakpointEntity>(DebugBreakpointEntity::class) {
    val addressAttr = DebugBreakpointEntity::address

    fun breakpointLineOffsetByLine(document: DocumentEntity, line: Int): Long = document.text.lines().lineStartOffset(line)
  }
}

/** What one backend made of one breakpoint. */
class DebugBreakpointBackendStateEntity : SimpleEntity() {
  lateinit var breakpointEntity: DebugBreakpointEntity
  lateinit var backend: DebugBackendService

  override fun owners() = listOf(breakpointEntity)
}

class DebugBreakpointAnchorEntity : SimpleEntity() {
  lateinit var document: DocumentEntity
  lateinit var documentRetainer: DocumentRetainer
  lateinit var offsetAnchor: SharedAnchorEntity
  lateinit var debugBreakpointEntity: DebugBreakpointEntity
  var line: Int = 0

  val offset: Long? get() = offsetAnchor.offset

  override fun owners() = listOf(debugBreakpointEntity, offsetAnchor)
}

class DebugSessionEntity : DebugEntity() {
  lateinit var debugSessionId: String
  lateinit var debuggerId: String
  lateinit var parent: RunEntity
  var parameters: Map<String, String> = emptyMap()
  var sessionError: String? = null
  var commandsChannel: Channel<DebugSessionCommand>? = null
  var connected: Boolean = false
}

val DebugSessionEntity.suspension: DebugSuspensionEntity? get() = lookupOne(DebugSuspensionEntity::session, this)

class DebugSuspensionEntity : DebugEntity() {
  lateinit var session: DebugSessionEntity
  lateinit var backend: DebugBackendService
  lateinit var suspensionId: String

  override fun owners() = listOf(session)
}

fun ChangeScope.DebugSuspensionEntity(event: DebugSessionState.Suspended, session: DebugSessionEntity, backend: DebugBackendService) =
  new(DebugSuspensionEntity::class) {
    this.session = session
    this.backend = backend
    suspensionId = event.suspensionId
  }

class DebugStackEntity : DebugEntity() {
  lateinit var suspension: DebugSuspensionEntity
  lateinit var debugStackId: String
  var displayName: String = ""
  var stackPointer: Long = 0

  override fun owners() = listOf(suspension)

  companion object Type : EntityType<DebugStackEntity>(DebugStackEntity::class)
}

fun ChangeScope.DebugStackEntity(type: DebugStackEntity.Type, owner: DebugSuspensionEntity, stackPointer: Long, debugStackId: String, displayName: String) =
  new(type.kClass) {
    suspension = owner
    this.stackPointer = stackPointer
    this.debugStackId = debugStackId
    this.displayName = displayName
  }

fun ChangeScope.DebugStackEntity(suspension: DebugSuspensionEntity, index: Int, stack: DebugStack) =
  DebugStackEntity(DebugStackEntity.Type, suspension, stack.stackPointer, stack.debugStackId, stack.displayName).also { it.index = index }

class DebugStackFrameEntity : DebugEntity() {
  lateinit var stack: DebugStackEntity
  lateinit var debugStackFrameId: String
  var frameIndex: Int = 0
  var frameLabel: String = ""
  var location: Location = Location.Unknown

  override fun owners() = listOf(stack)

  companion object Type : EntityType<DebugStackFrameEntity>(DebugStackFrameEntity::class)
}

fun ChangeScope.DebugStackFrameEntity(
  type: DebugStackFrameEntity.Type, owner: DebugStackEntity, debugStackFrameId: String, frameIndex: Int, frameLabel: String, location: Location,
) = new(type.kClass) {
  stack = owner
  this.debugStackFrameId = debugStackFrameId
  this.frameIndex = frameIndex
  this.frameLabel = frameLabel
  this.location = location
}

fun ChangeScope.DebugStackFrameEntity(index: Int, frame: DebugStackFrame, stack: DebugStackEntity) =
  DebugStackFrameEntity(DebugStackFrameEntity.Type, stack, frame.debugStackFrameId, frame.frameIndex, frame.frameLabel, frame.location)
    .also { it.index = index }

/** A variable of a frame; its [parent] is the frame or the variable it is a child of. */
class DebugVariableEntity : DebugEntity() {
  lateinit var debugVariableId: DebugVariableId
  lateinit var frame: DebugStackFrameEntity
  lateinit var parent: DebugEntity
  var name: String = ""
  var value: String? = null
  var type: String? = null
  var presentationFlags: Set<String>? = null
  var hasChildren: Boolean = false
  var action: DebugVariableAction? = null
  var isExpanded: Boolean = false

  var presentation: DebugVariablePresentation
    get() = DebugVariablePresentation(name, value, type, presentationFlags, ": ", hasChildren)
    set(p) {
      name = p.name; value = p.value; type = p.type; presentationFlags = p.presentationFlags; hasChildren = p.hasChildren
    }

  override fun owners() = listOf(parent, frame)
}

fun ChangeScope.DebugVariableEntity(
  debugVariableId: DebugVariableId, owner: DebugEntity, name: String, value: String?, type: String?,
  presentationFlags: Set<String>?, action: DebugVariableAction?,
) = new(DebugVariableEntity::class) {
  this.debugVariableId = debugVariableId
  frame = owner as? DebugStackFrameEntity ?: (owner as DebugVariableEntity).frame
  parent = owner
  this.name = name
  this.value = value
  this.type = type
  this.presentationFlags = presentationFlags
  this.action = action
}

fun ChangeScope.DebugVariableEntity(index: Int, frame: DebugStackFrameEntity, variable: DebugVariable, parent: DebugEntity = frame) =
  new(DebugVariableEntity::class) {
    debugVariableId = variable.debugVariableId
    this.frame = frame
    this.parent = parent
    this.index = index
    presentation = variable.presentation
    action = variable.action
  }

fun ChangeScope.DebugVariableEntity(frame: DebugStackFrameEntity, variable: DebugVariable, parent: DebugEntity = frame) =
  DebugVariableEntity(variable.idx, frame, variable, parent)

/** Asks for the children that a FetchMore placeholder [variable] stands for. */
class DebugVariableEntityFetchAction : SimpleEntity() {
  lateinit var variable: DebugVariableEntity

  override fun owners() = listOf(variable)
}

fun ChangeScope.DebugVariableEntityFetchAction(variable: DebugVariableEntity) =
  new(DebugVariableEntityFetchAction::class) { this.variable = variable }

/** Asks to run the action of [variable]; [location] is where it leads. */
class DebugVariableEntityAction : SimpleEntity() {
  lateinit var variable: DebugVariableEntity
  var location: Location? = null

  override fun owners() = listOf(variable)
}

class DebugVariableUpdateEntity : SimpleEntity() {
  lateinit var owner: DebugSuspensionEntity
  lateinit var debugVariableId: DebugVariableId
  var name: String? = null
  var value: String? = null
  var type: String? = null
  var presentationFlags: Set<String>? = null
  var action: DebugVariableAction? = null
  var hasChildren: Boolean = false
  /** Later updates have higher numbers. */
  var updateNumber: Long = 0

  val presentation get() = DebugVariablePresentation(name.orEmpty(), value, type, presentationFlags, ": ", hasChildren)

  override fun owners() = listOf(owner)
}

private var updateCount = 0L

fun ChangeScope.DebugVariableUpdateEntity(
  owner: DebugSuspensionEntity, debugVariableId: DebugVariableId, name: String?, value: String?, type: String?,
  presentationFlags: Set<String>?, action: DebugVariableAction?,
) = new(DebugVariableUpdateEntity::class) {
  this.owner = owner
  this.debugVariableId = debugVariableId
  this.name = name
  this.value = value
  this.type = type
  this.presentationFlags = presentationFlags
  this.action = action
  updateNumber = ++updateCount
}

fun ChangeScope.DebugVariableUpdateEntity(update: DebugVariableUpdate, suspension: DebugSuspensionEntity) =
  DebugVariableUpdateEntity(suspension, update.debugVariableId, update.name, update.value, update.type, update.presentationFlags, update.action)

/** A watch expression, kept on its [backend] under [expressionId]. */
class DebugWatchEntity : SimpleEntity() {
  lateinit var backend: DebugBackendService
  lateinit var expressionId: DebugExpressionId
  lateinit var debuggerId: String
  var expression: String = ""
  /** A document whose text is the expression still to be sent to the backend. */
  var documentForSync: DocumentEntity? = null
}

/** A watch evaluated in one frame. */
class BoundDebugWatchEntity : DebugEntity() {
  lateinit var watch: DebugWatchEntity
  lateinit var frame: DebugStackFrameEntity
  var result: DebugVariable? = null
  var variable: DebugVariableEntity? = null

  val debugWatchEntity: DebugWatchEntity get() = watch

  override fun owners() = listOf(watch, frame)
}

fun isDumbAwareDebugEnabled(root: SharedProjectRootEntity): Boolean = root.dumbAwareDebug

/*
 * Keeps shared database entities in step with debug backends, in both directions. Each worker
 * starts per entity of one kind. A requested suspension fetches its stacks, a requested stack its
 * frames, and a requested frame its variables, so the tree fills one level at a time. Backend
 * failures go through unwrap, which writes the message to the entity's error field instead of
 * throwing. A session is matched to a ready project root whose backend lists its debugger id, then
 * connected through a command channel. Its events create or replace the session's one suspension,
 * while breakpoints, watches and variable actions are sent to the backends that own them.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.common.ProjectRootsHookService
import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugSuspensionEntity
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableEntityAction
import fleet.common.debug.DebugVariableEntityFetchAction
import fleet.common.debug.DebugVariableUpdateEntity
import fleet.common.debug.DebugWatchEntity
import fleet.common.debug.isDumbAwareDebugEnabled
import fleet.common.debug.suspension
import fleet.common.document.DocumentFileEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.notifications.SharedBackendNotificationEntity
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.location
import fleet.common.run.api.requestEntity
import fleet.common.run.api.root
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.newShared
import fleet.kernel.queryAsFlow
import fleet.kernel.saga
import fleet.kernel.tryWithCondition
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.waitForNotNullWithTimeout
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.withEntities
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.first
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugVariableAction
import fleet.protocol.debug.FleetBreakpoint
import fleet.protocol.run.TaskType
import fleet.rpc.client.durable
import fleet.util.UID
import fleet.util.logging.KLogger

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/**
 * Built lazily, so the logger is created only when a worker first logs.
 */
internal val logger by lazy { KLogger("workspace-debug-worker") }

/**
 * For each suspension, waits until it is requested, then lists its stacks and creates one stack
 * entity per result, owned by the suspension; a failed call stores the message on the suspension
 * instead.
 */
internal suspend fun fetchStacks() = launchOnEachEntity(DebugSuspensionEntity::class) {

  // Nothing is fetched until something marks the entity as requested, so suspensions nobody looks
  // at cost no backend call.
  waitFor {
    it.isRequested
  }

  it.backend
    .listStacks(it.session.debugSessionId, it.suspensionId)
    .unwrap(debugEntity = it) { value ->
      change {
        for (stack in value) {
          DebugStackEntity(
            type = DebugStackEntity.Type,
            owner = it,
            stackPointer = stack.stackPointer,
            debugStackId = stack.debugStackId,
            displayName = stack.displayName
          )
        }
      }
    }
}

/**
 * Same pattern one level down: frames are listed by session id, suspension id and stack id, and
 * each becomes a frame entity owned by the stack.
 */
internal suspend fun fetchStackFrames() = launchOnEachEntity(DebugStackEntity::class) {
  waitFor {
    it.isRequested
  }

  val suspension = it.suspension
  suspension.backend
    .listStackFrames(it.suspension.session.debugSessionId, suspension.suspensionId, it.debugStackId)
    .unwrap(debugEntity = it) { debugStackFrames ->
      change {

        for (frame in debugStackFrames) {
          DebugStackFrameEntity(
            type = DebugStackFrameEntity.Type,
            owner = it,
            debugStackFrameId = frame.debugStackFrameId,
            frameIndex = frame.frameIndex,
            frameLabel = frame.frameLabel,
            location = frame.location
          )
        }
      }
    }

}

/**
 * The ids come from walking frame to stack to suspension; each returned variable becomes an entity
 * owned by the frame, and an error lands on the frame.
 */
internal suspend fun fetchVariables() = launchOnEachEntity(DebugStackFrameEntity::class) {
  waitFor {
    it.isRequested
  }

  val suspension = it.stack.suspension
  suspension.backend
    .listFrameVariables(suspension.session.debugSessionId, suspension.suspensionId, it.debugStackFrameId)
    .unwrap(debugEntity = it) { variables ->
      change {
        for (variable in variables) {
          DebugVariableEntity(
            variable.debugVariableId,
            owner = it,
            name = variable.name,
            value = variable.value,
            type = variable.type,
            presentationFlags = variable.presentationFlags,
            action = variable.action
          )
        }
      }
    }
}

/**
 * Unlike the one-shot fetches, this collects a stream of updates for the whole suspension inside
 * durable, turning each update into its own update entity owned by the suspension.
 */
internal suspend fun fetchVariablesUpdates() = launchOnEachEntity(DebugSuspensionEntity::class) {
  waitFor {
    it.isRequested
  }
  durable {
    it.backend.listVariableUpdates(it.session.debugSessionId, it.suspensionId)
      .collect { upd ->
        change {
          DebugVariableUpdateEntity(
            owner = it,
            debugVariableId = upd.debugVariableId,
            name = upd.name,
            value = upd.value,
            type = upd.type,
            presentationFlags = upd.presentationFlags,
            action = upd.action)
        }
      }
  }
}

/**
 * Each update waits up to 10 000 ms for the variable it targets, so an update that arrives before
 * that variable has been fetched can still apply; if none appears in time, the update is dropped
 * without any record.
 */
internal suspend fun applyVariableUpdates() = launchOnEachEntity(DebugVariableUpdateEntity::class)  { upd ->
  val debugVariable = waitForNotNullWithTimeoutOrNull(10_000L) {
    DebugVariableEntityLookup(upd)()
  } ?: return@launchOnEachEntity
  withEntities(debugVariable) {
    change {
      shared(debugVariable) {
        // A null name in the update keeps the current name, while value, type, flags and action
        // are copied from the update as they are.
        name = upd.name ?: debugVariable.name
        value = upd.value
        type = upd.type
        presentationFlags = upd.presentationFlags
        action = upd.action
      }
    }
  }
}

/**
 * For each bound watch, evaluates the expression in the watch's frame again every time the
 * expression changes; blank expressions are skipped and leave the previous result in place.
 */
internal suspend fun fetchBoundDebugWatchEntities() = launchOnEachEntity(BoundDebugWatchEntity::class) { boundWatch ->

  queryAsFlow {
    boundWatch.watch.expression
  }
    .filter { expression -> expression.isNotBlank() }
    .collect { expression ->
      val suspension = boundWatch.frame.stack.suspension
      val result = suspension.backend.evaluate(
        suspension.session.debugSessionId,
        suspension.suspensionId,
        boundWatch.frame.debugStackFrameId,
        expression)
      change {
        shared(boundWatch) {
          // A failed evaluation stores null as the result, so the failure message is not kept
          // anywhere.
          this.result = result.getOrNull()
        }
      }
    }
}

/**
 * Mirrors each watch entity on its backend: every non-null expression change is sent with
 * addWatch, and the watch is deleted on the backend when the entity is disposed.
 */
internal suspend fun syncWatchEntities(pluginScope: PluginScope) = launchOnEachEntity(DebugWatchEntity::class) { watch ->
  val backend = watch.backend
  // Backend and id are captured up front, because the dispose handler runs once the entity is gone
  // and must not read from it.
  val expressionId = watch.expressionId
  watch.onDispose(pluginScope) {
    // Launched in the plugin scope, so the delete call is not tied to the coroutine of this
    // entity's worker.
    pluginScope.launch {
      durable {
        backend.deleteWatch(expressionId)
      }
    }
  }
  queryAsFlow {
    watch.expression
  }
    .filterNotNull()
    .collect { exp ->
      durable {
        backend.addWatch(expressionId, exp)
      }
    }
}


/**
 * Handles a fetch-more request only when the variable's action is FetchMore and its parent is a
 * variable; the returned children are listed against that parent.
 */
internal suspend fun fetchDebugVariableEntityFetchActionEntities() = launchOnEachEntity(DebugVariableEntityFetchAction::class) {
  val fetchActionVariable = it.variable
  val action = fetchActionVariable.action ?: return@launchOnEachEntity
  val suspension = fetchActionVariable.frame.stack.suspension
  val backend = suspension.backend
  if (action !is DebugVariableAction.FetchMore) {
    return@launchOnEachEntity
  }

  // Children attach to the parent, not to the variable carrying the action, so the new batch sits
  // beside the earlier siblings.
  val variable = fetchActionVariable.parent as? DebugVariableEntity ?: return@launchOnEachEntity

  backend.listVariableChildren(
    suspension.session.debugSessionId,
    suspension.suspensionId,
    variable.debugVariableId,
    action)
    .unwrap(debugEntity = variable) { variableFetchChildren ->
      change {

        // Deleted in the same change that adds the children, so readers never see the fetch-more
        // entry and its replacement batch together.
        delete(fetchActionVariable)

        for (child in variableFetchChildren) {
          DebugVariableEntity(
            child.debugVariableId,
            owner = variable,
            name = child.name,
            value = child.value,
            type = child.type,
            presentationFlags = child.presentationFlags,
            action = child.action)
        }
      }
    }
}

/**
 * Runs a variable's RunDebugVariableAction on the backend and stores a returned location on the
 * action entity.
 */
internal suspend fun fetchDebugVariableEntityActionEntities() = launchOnEachEntity(DebugVariableEntityAction::class) {
  val actionVariable = it.variable
  val action = actionVariable.action ?: return@launchOnEachEntity
  val suspension = actionVariable.frame.stack.suspension
  val backend = suspension.backend
  if (action !is DebugVariableAction.RunDebugVariableAction) {
    return@launchOnEachEntity
  }
  var location: Location? = null
  try {
    val rpcResult = backend.runVariableAction(
      suspension.session.debugSessionId,
      suspension.suspensionId,
      actionVariable.debugVariableId)
    logger.debug { "running variable action result ${rpcResult}" }
    location = rpcResult.getOrNull()
    if (location != null) {
      change {
        shared(it) {
          this.location = location
        }
      }
    }
  } catch (t: CancellationException) {
    // Cancellation is rethrown before the generic catch, so cancelling the worker is not logged as
    // a failed action.
    throw t
  } catch (t: Throwable) {
    logger.warn(t) { "Failed to run variable action" }
  } finally {
    // the action is dropped when it gave no usable location
    if (location == null || location == Location.Unknown) {
      // Location.Unknown counts like a failure: the variable's action becomes null and the action
      // entity is deleted, so the null check above ends any later run at once.
      change {
        shared(actionVariable) {
          this.action = null
        }
        delete(it)
      }
    }
  }
}


/**
 * Folds an RpcResult into one value: success passes its value to successBody, and any other case
 * passes the failure message to errorBody; requireNotNull throws if a non-success carries no
 * error.
 */
internal inline fun <T, R> RpcResult<T, out DebugQueryFailure>.unwrap(successBody: (T) -> R, errorBody: (String) -> R): R {
  return when (this) {
    is RpcResult.Success -> successBody(this.value)
    else -> errorBody(requireNotNull(this.errorOrNull()).message)
  }
}

/**
 * Used by the fetch workers: a failure is written into the given entity's error field in its own
 * change, so callers only write the success path.
 */
internal suspend inline fun <T> RpcResult<T, out DebugQueryFailure>.unwrap(debugEntity: DebugEntity, body: (T) -> Unit) {
  unwrap(body) { message ->
    change {
      shared(debugEntity) {
        error = message
      }
    }
  }
}

/**
 * Each emitted true value of isExpanded creates a new fetch-action entity for the variable; false
 * is ignored, so expanding again after a collapse creates another one.
 */
internal suspend fun fetchVariableChildren() = launchOnEachEntity(DebugVariableEntity::class) { debugVariable ->
  queryAsFlow {
    debugVariable.isExpanded
  }
    .filter { expanded -> expanded }
    .collect {
      change {
        DebugVariableEntityFetchAction(debugVariable)
      }
    }
}

/**
 * Turns one session event into entity changes: Suspended replaces any existing suspension with one
 * built from the event, Running deletes it, and every other state changes nothing.
 */
internal suspend fun consumeSessionEvent(
  event: DebugSessionState,
  backend: DebugBackendService,
  debugSessionEntity: DebugSessionEntity
) {
  when (event) {
    is DebugSessionState.Suspended -> {
      logger.trace { "suspension: ${event.suspensionId} for ${debugSessionEntity.debugSessionId}" }
      // Delete and create share one change, so a suspended session never shows two suspensions or
      // none in between.
      change {
        debugSessionEntity.suspension?.let { existingSuspension ->
          delete(existingSuspension)
        }
        DebugSuspensionEntity(event, debugSessionEntity, backend)
      }

    }
    DebugSessionState.Running -> {
      change {
        debugSessionEntity.suspension?.let { existingSuspension ->
          delete(existingSuspension)
        }
      }
    }
    else -> {}
  }
}

/**
 * Waits, with a timeout, until the session has a suspension, then pairs the session id with that
 * suspension's backend.
 */
suspend fun DebugSessionEntity.sessionInfo(): SessionInfo = waitForNotNullWithTimeout {
  suspension?.let { SessionInfo(this@sessionInfo.debugSessionId, it.backend) }
}

/**
 * Keeps each anchor's line in step with its offset; anchors without an offset are skipped, and
 * each new offset value gets a worker that recomputes the line from the document text.
 */
internal suspend fun updateBreakpointStateWorker() =
  each<DebugBreakpointAnchorEntity>()
    .filter { it.offset != null }
    .map { it.offset!! to it }
    .launchOnEach { (newOffset, anchor) ->
      val line = anchor.document.text.lines().offsetToLineNumber(newOffset).toInt()
      change {
        shared(anchor) {
          this.line = line
        }
      }
    }

/**
 * For every backend service, each anchored breakpoint gets its own worker that sends the anchor's
 * line to that backend inside durable.
 */
internal suspend fun syncBreakpointStateWithDebugServicesWorker() = launchOnEachEntity(DebugBackendService::class) { dbgService ->
  each(DebugBreakpointEntity)
    .filter { breakpoint -> breakpoint.anchor != null }
    .mapNotNull { breakpoint -> breakpoint.anchor?.let { anchor -> breakpoint to anchor } }
    .launchOnEach { (breakpoint, anchor) ->
      durable {
        dbgService.updateBreakpoint(breakpoint.breakpoint, anchor.line)
      }
    }
}

/**
 * For each document file, watches the breakpoints at its address; collectLatest cancels an
 * unfinished anchor pass as soon as a newer list arrives.
 */
internal suspend fun breakpointEntityToBreakpointAnchorEntityWorker() = launchOnEachEntity(DocumentFileEntity::class) { documentFile ->
  queryAsFlow {
    BreakpointsAtFileAddress(documentFile)()
  }.collectLatest { breakpoints ->
    ensureBreakpointAnchors(documentFile, breakpoints)
  }
}

/**
 * Deletes every backend service entity already in the database first, then, for each project root
 * status, registers every breakpoint with that root's backend.
 */
internal suspend fun breakpointsToBackendWorker(pluginScope: PluginScope) {
  change {
    for (debugBackendServiceEntity in byEntityType(DebugBackendService::class)) {
      delete(debugBackendServiceEntity)
    }
  }

  launchOnEachEntity(SharedProjectRootStatusEntity::class) { statusEntity ->
    tryWithCondition({
                       statusEntity.status == ProjectRootStatus.Ready
                     }) {
      val backend = waitForNotNull { DebugBackendServiceLookup.invoke(statusEntity) }
      each(DebugBreakpointEntity).launchOnEach { breakpointEntity ->
        backend.registerBreakpoint(breakpointEntity, breakpointEntity.breakpoint, pluginScope)
      }
    }
  }
}


/**
 * Adds the breakpoint on this backend and stores the returned id on the entity, or null when the
 * call failed.
 */
internal suspend fun DebugBackendService.registerBreakpoint(
  breakpointEntity: DebugBreakpointEntity,
  breakpoint: FleetBreakpoint,
  pluginScope: PluginScope) {


  // The dispose hook is set before the add call, so the breakpoint's backend state entities are
  // removed even if adding never completes.
  onDispose(pluginScope) {

    // The cleanup runs in the plugin scope, not in this worker's coroutine.
    pluginScope.saga(breakpointEntity) {
      change {
        breakpointEntity.breakpointBackendStates.forEach {
          delete(it)
        }
      }
    }
  }
  // withEntities ties the add call and the id write to both the backend and the breakpoint entity.
  withEntities(this, breakpointEntity) {
    durable {
      val breakpointId = this@registerBreakpoint.addBreakpoint(breakpoint)
      change {
        shared(breakpointEntity) {
          this.breakpointId = breakpointId.getOrNull()
        }
      }
    }
  }
}

/**
 * Deletes the breakpoint on the backend first, then removes its entity by uid; an entity that is
 * already gone is skipped.
 */
internal suspend fun DebugBackendService.removeBreakpoint(
  breakpointEntityUid: UID,
  breakpointId: DebugBreakpointId,
) {
  withEntities(this) {
    durable {
      // remove breakpoint from the backend
      this@removeBreakpoint.deleteBreakpoint(breakpointId)

      // Looked up by uid instead of a held reference, because the entity may be gone by the time
      // the backend call returns.
      change {
        // remove breakpoint info from db
        entity(breakpointEntityUid)?.let { delete(it) }
      }
    }
  }
}

/**
 * For each project root, every backend service computes an availability and writes it to the root,
 * so with several backends the root holds whichever write came last.
 */
internal suspend fun debugAvailabilityWorker() =
  each(SharedProjectRootEntity).launchOnEach { root ->
    coroutineScope {
      launchOnEachEntity(DebugBackendService::class) { backend ->
        val dbgAvailability = backendStatusToDebugAvailability(backend, root)
        change {
          shared(root) {
            this.debugAvailability = dbgAvailability
          }
        }
      }
    }

  }

/**
 * Once a root and backend match, startSession runs in this worker for as long as the connection
 * lasts.
 */
internal suspend fun debugSessionWorker(pluginScope: PluginScope) =
  each<DebugSessionEntity>().launchOnEach { debugSessionEntity ->
    val runTaskProjectRoot = debugSessionEntity.parent.root.requestEntity()?.runTask?.location()

    // With no run task location every ready root matches; the first ready root whose backend lists
    // this session's debugger id starts the session.
    each<SharedProjectRootStatusEntity>()
      .filter(DebugSessionStatusFilter(runTaskProjectRoot))
      .mapNotNull { status -> DebugBackendServiceLookup.invoke(status)?.let { status.projectRootId to it } }
      .first { (_, debuggerService) -> debugSessionEntity.debuggerId in debuggerService.debuggerIds }
      .let { (projectRootId: ProjectRootId, debuggerService: DebugBackendService) ->
        startSession(debugSessionEntity, debuggerService, projectRootId, pluginScope)
      }
  }

/**
 * Starts the session on the chosen backend, opens a command channel and feeds session events into
 * consumeSessionEvent until the connection ends; then the session entity is deleted.
 */
private suspend fun startSession(
  debugSessionEntity: DebugSessionEntity,
  debuggerService: DebugBackendService,
  projectRootId: ProjectRootId,
  pluginScope: PluginScope
) {
  val debugSessionId = debugSessionEntity.debugSessionId
  logger.debug { "Starting debug session $debugSessionId for $debuggerService" }
  // An error result and a thrown exception both become a message string, while cancellation is
  // rethrown so it is not reported as a session error.
  val startSessionError = runCatching {
    durable {
      debuggerService.startSession(
        debugSessionEntity.debuggerId,
        debugSessionId,
        projectRootId,
        debugSessionEntity.parameters)
    }
  }.fold(onSuccess = { it.errorOrNull()?.message }, onFailure = { if (it is CancellationException) throw it else it.message ?: it.toString() })

  // A failed start is shown twice, as the session's sessionError and as a backend notification
  // titled with the message, and no channel is created.
  if (startSessionError != null) {
    change { shared(debugSessionEntity) { sessionError = startSessionError } }
    change {
      newShared(SharedBackendNotificationEntity::class) {
        title = startSessionError
      }
    }
    return
  }

  var newCommandsChannel: Channel<DebugSessionCommand>? = null
  // The channel is made inside the change so that storing it and registering its close-on-dispose
  // hook happen together; the var only carries it out of the block.
  change {
    // Buffered, so commands sent before the backend reads are queued up to the default buffer size
    // instead of suspending the sender.
    val channel = Channel<DebugSessionCommand>(Channel.BUFFERED)
    newCommandsChannel = channel
    shared(debugSessionEntity) {
      this.commandsChannel = channel
    }
    debugSessionEntity.onDispose(pluginScope) {
      channel.close()
    }
  }
  newCommandsChannel?.let { commandsChannel ->
    try {
      durable {
        val result = debuggerService.connectToSession(
          debugSessionId,
          commandsChannel.receiveAsFlow())
        // A failed connect returns quietly; the finally block still deletes the session entity.
        if (result !is RpcResult.Success) {
          return@durable
        }
        val eventsFlow = result.value.toFlow()

        // connected is set only after the event stream is obtained and before any event is
        // consumed.
        change {
          shared(debugSessionEntity) {
            connected = true
          }
        }

        withEntities(debugSessionEntity) {
          eventsFlow.collect { event ->
            consumeSessionEvent(event, debuggerService, debugSessionEntity)
          }
        }
      }
    }
    finally {
      // the session entity goes away once its connection ends
      change {
        // Runs after a normal end, a failed connect or cancellation alike.
        delete(debugSessionEntity)
      }
    }
  }
}

/**
 * Collects the task types of all debug support entities; duplicates merge in the set, and with no
 * entities the set is empty.
 */
internal fun supportedRunTaskTypes(): Set<TaskType> {
  return byEntityType(DebugSupportEntity::class).map { it.type }.toSet()
}

/**
 * Takes this root's status from the status entities of the project root service whose provider
 * matches the backend's provider. No status gives NotAvailable, Failed and Ignored give
 * NotAvailable, Opening gives NotReady("Opening"), and Ready gives Available.
 */
internal fun backendStatusToDebugAvailability(
  debugApi: DebugBackendService,
  root: SharedProjectRootEntity
): DebugAvailability {
  val status = lookupOne(ProjectRootsHookService::provider, debugApi.provider)
    ?.lookup(SharedProjectRootStatusEntity::projectRootService)
    ?.firstOrNull { it.root == root }
    ?.status
    ?: return DebugAvailability.NotAvailable
  val useDumbAwareDebug = isDumbAwareDebugEnabled(root)
  return when (status) {
    is ProjectRootStatus.Failed -> {
      DebugAvailability.NotAvailable
    }
    ProjectRootStatus.Ignored -> {
      DebugAvailability.NotAvailable
    }
    ProjectRootStatus.Opening -> {
      DebugAvailability.NotReady("Opening")
    }
    is ProjectRootStatus.Configuring -> {
      // With dumb-aware debugging enabled for the root, a configuring root already counts as
      // Available; otherwise the status description becomes the NotReady reason.
      if (useDumbAwareDebug) {
        DebugAvailability.Available
      }
      else {
        DebugAvailability.NotReady(status.description)
      }
    }
    ProjectRootStatus.Ready -> {
      DebugAvailability.Available
    }
  }
}

/**
 * Deletes each session once the ObsoleteDebugSessionTerminal query turns true for it.
 */
internal suspend fun deleteObsoleteDebugSessions() =
  launchOnEachEntity(DebugSessionEntity::class) {
    waitFor {
      ObsoleteDebugSessionTerminal(it)()
    }

    change {
      delete(it)
    }
  }

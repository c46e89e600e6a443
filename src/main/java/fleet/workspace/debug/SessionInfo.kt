package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugSessionEntity
import fleet.protocol.debug.DebugSessionCommand
import kotlinx.coroutines.channels.Channel

/**
 * A started debug session: its id and backend, and the channel its commands go through. Built from
 * the id and backend, the channel is the one the session was given when it started.
 */
class SessionInfo private constructor(
  val debugSessionId: String?,
  val backend: DebugBackendService?,
  private val channel: Channel<DebugSessionCommand>?,
) {
  constructor(debugSessionId: String, backend: DebugBackendService) : this(debugSessionId, backend, null)
  constructor(commandsChannel: Channel<DebugSessionCommand>) : this(null, null, commandsChannel)

  val commandsChannel: Channel<DebugSessionCommand>
    get() = channel ?: checkNotNull(lookupOne(DebugSessionEntity::debugSessionId, debugSessionId!!)?.commandsChannel) {
      "Debug session $debugSessionId has no commands channel"
    }
}

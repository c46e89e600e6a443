/*
 * Relays debug-session commands from a caller's channel into the command channel held by that
 * session's SessionInfo. Each command is sent in arrival order, and the relay stops when the
 * incoming channel closes.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugSessionEntity
import fleet.protocol.debug.DebugSessionCommand
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach

// Forwards every incoming command to the session's own command channel.
internal suspend fun runSessionCommands(
  debugSessionEntity: DebugSessionEntity,
  commandsChannel: ReceiveChannel<DebugSessionCommand>,
) {
  // The SessionInfo is looked up once before the loop, so every command goes to the channel that
  // existed at the start.
  val sessionInfo = debugSessionEntity.sessionInfo()
  // consumeEach cancels the incoming channel when the loop ends, either normally or through an
  // exception.
  commandsChannel.consumeEach {
    // send suspends while the target channel is full, which slows the reader down to the session's
    // pace.
    sessionInfo.commandsChannel.send(it)
  }
}

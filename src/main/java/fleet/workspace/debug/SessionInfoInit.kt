/*
 * Fills in a new SessionInfoEntity by linking it to the debug session and wrapping a fresh command
 * channel in its SessionInfo.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugSessionEntity
import fleet.protocol.debug.DebugSessionCommand

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel

internal class SessionInfoInit(
  private val debugSessionEntity: DebugSessionEntity,
  private val newCommandsChannel: Ref.ObjectRef<Channel<DebugSessionCommand>>,
) : (SessionInfoEntity) -> Unit {
  override fun invoke(sessionInfoEntity: SessionInfoEntity) {
    sessionInfoEntity.sessionEntity = debugSessionEntity
    // The channel is published through the shared reference so other code holding it, such as
    // CloseNewCommandsChannel, can close it.
    val channel = Channel<DebugSessionCommand>().also { newCommandsChannel.element = it }
    sessionInfoEntity.sessionInfo = SessionInfo(channel)
  }
}

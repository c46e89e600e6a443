/*
 * When invoked, closes whatever command channel the shared reference holds at that moment, and
 * does nothing if the reference holds null.
 */
package fleet.workspace.debug

import fleet.protocol.debug.DebugSessionCommand

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel

internal class CloseNewCommandsChannel(
  private val newCommandsChannel: Ref.ObjectRef<Channel<DebugSessionCommand>>,
) : () -> Unit {
  override fun invoke() {
    newCommandsChannel.element?.close()
  }
}

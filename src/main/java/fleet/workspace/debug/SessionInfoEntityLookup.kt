/*
 * Finds or creates, inside a change, the SessionInfoEntity whose sessionEntity is the given
 * session entity. A new entity is initialised by SessionInfoInit, and CloseNewCommandsChannel is
 * registered to run on disposal through the plugin scope.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.debug.DebugSessionEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.protocol.debug.DebugSessionCommand
import kotlinx.coroutines.channels.Channel
import kotlin.jvm.internal.Ref

internal class SessionInfoEntityLookup(
  private val debugSessionEntity: DebugSessionEntity,
  private val pluginScope: PluginScope,
  private val newCommandsChannel: Ref.ObjectRef<Channel<DebugSessionCommand>>,
) : (ChangeScope) -> SessionInfoEntity {
  override fun invoke(change: ChangeScope): SessionInfoEntity {
    val prop = SessionInfoEntity::sessionEntity
    val value = debugSessionEntity
    // Null here means no session info exists yet for this session, which sends control to the
    // creation branch.
    val sessionInfo = lookupOne(prop, value)
    // Reuse the existing session info, otherwise create one that is cleaned up with the plugin scope
    return (sessionInfo ?: change.new(SessionInfoEntity::class) {
      SessionInfoInit(debugSessionEntity, newCommandsChannel).invoke(this)
    }.onDispose(pluginScope, CloseNewCommandsChannel(newCommandsChannel)))
  }
}

// Stand-in for the host's smart mode (fleet.common.smartMode): whether code insight is running.
package fleet.common.smartMode

import com.jetbrains.rhizomedb.SimpleEntity
import com.jetbrains.rhizomedb.byEntityType

enum class SmartModeState { RUNNING, STOPPED }

/** The host's smart mode; with none, smart mode counts as running. */
class SmartModeEntity : SimpleEntity() {
  var state: SmartModeState = SmartModeState.RUNNING
}

fun smartModeState(): SmartModeState = byEntityType(SmartModeEntity::class).firstOrNull()?.state ?: SmartModeState.RUNNING

/*
 * Sets up debug availability tracking for one shared project root. A single change finds or
 * creates that root's debug capabilities entity in shared state. Two child coroutines are then
 * launched in the receiver scope: one watches the root status and one watches the supported run
 * task types, and each gets that entity.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.kernel.change
import fleet.kernel.shared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.debugAvailabilityWorkerSetup(root: SharedProjectRootEntity) {
    val debugCapabilities = change {
        // This is computed before entering shared so a new entity can store it. When an existing
        // entity is reused, the value is computed but not written here.
        val supportedRunTaskTypes = supportedRunTaskTypes()
        shared {
            // Reuse the capabilities entity of this root if present, otherwise create it
            lookupOne(SharedProjectRootDebugCapabilities::sharedProjectRoot, root)
                ?: new(SharedProjectRootDebugCapabilities::class) {
                debugAvailability = DebugAvailability.NotReady("Initializing")
                this.sharedProjectRoot = root
                this.supportedRunTaskTypes = supportedRunTaskTypes
            }
        }
    }
    // Both watchers run concurrently, so this function returns right after launching them, without
    // waiting.
    launch {
        watchRootStatus(root, debugCapabilities)
    }
    launch {
        watchSupportedRunTaskTypes(debugCapabilities)
    }
}

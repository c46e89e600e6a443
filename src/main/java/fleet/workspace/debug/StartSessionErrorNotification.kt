/*
 * Initializer for a new shared backend notification that reports a failed debug session start as
 * an error, with the error text as its description.
 */
package fleet.workspace.debug

import fleet.api.BackendNotificationType
import fleet.common.notifications.SharedBackendNotificationEntity
import fleet.common.notifications.initSharedNotification

private class StartSessionErrorNotification(
    private val startSessionError: String,
) : (SharedBackendNotificationEntity) -> Unit {
    override fun invoke(newShared: SharedBackendNotificationEntity) {
        // Common setup runs first, and the debug-specific fields are assigned after it.
        newShared.initSharedNotification()
        newShared.title = "Failed to start debug session"
        newShared.description = startSessionError
        newShared.notificationType = BackendNotificationType.ERROR
    }
}

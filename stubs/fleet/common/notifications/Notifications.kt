// Stand-in for the host's notifications (fleet.common.notifications).
package fleet.common.notifications

import com.jetbrains.rhizomedb.SimpleEntity
import fleet.api.BackendNotificationType

class SharedBackendNotificationEntity : SimpleEntity() {
  var title: String = ""
  var description: String? = null
  var notificationType: BackendNotificationType = BackendNotificationType.INFO
}

/** Gives a new notification the defaults of one that has been just posted. */
fun SharedBackendNotificationEntity.initSharedNotification() {
  title = ""
  description = null
  notificationType = BackendNotificationType.INFO
}

// Stand-in for the host's project-root entities (fleet.common.fs). Not the host's code.
package fleet.common.fs

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.SimpleEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.ProjectRootsHookService
import fleet.common.run.api.DebugAvailability
import fleet.common.topology.ServiceEntity

class SharedProjectRootEntity : SimpleEntity() {
  lateinit var id: ProjectRootId
  var debugAvailability: DebugAvailability = DebugAvailability.NotAvailable
  /** The host's setting: debugging may start while the root is still configuring. */
  var dumbAwareDebug: Boolean = false

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class)
}

/** The status that one provider, through its [projectRootService], reports for one root. */
class SharedProjectRootStatusEntity : SimpleEntity() {
  lateinit var root: SharedProjectRootEntity
  lateinit var projectRootService: ProjectRootsHookService
  var status: ProjectRootStatus = ProjectRootStatus.Opening
  val projectRootId: ProjectRootId get() = root.id

  override fun owners() = listOf(root)
}

/** The status that this service's provider reports for [root]; null when it reports none. */
fun ServiceEntity.status(root: SharedProjectRootEntity): ProjectRootStatus? =
  byEntityType(SharedProjectRootStatusEntity::class).firstOrNull { it.root == root && it.projectRootService.provider == provider }?.status

// Stand-in for the host's workspace topology (fleet.workspace.topology).
package fleet.workspace.topology

import fleet.common.topology.WorkspaceServices
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.workspaceServices(name: String, body: WorkspaceServices.() -> Unit) {
  WorkspaceServices(services.getOrPut(name) { mutableListOf() }).body()
}

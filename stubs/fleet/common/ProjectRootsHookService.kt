// Stand-in for the host's project-roots service (fleet.common): the service through which a
// provider reports the status of its project roots.
package fleet.common

import fleet.common.topology.ServiceEntity

class ProjectRootsHookService : ServiceEntity()

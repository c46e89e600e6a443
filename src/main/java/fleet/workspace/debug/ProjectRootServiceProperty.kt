/*
 * A mutable property reference to SharedProjectRootStatusEntity.projectRootService. Get and set
 * cast the receiver, and set also casts the value to a non-null ProjectRootsHookService, so a
 * wrong type or null throws.
 */
package fleet.workspace.debug

import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootStatusEntity

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ProjectRootServiceProperty : MutablePropertyReference1Impl(
  SharedProjectRootStatusEntity::class.java,
  "projectRootService",
  "getProjectRootService()Lfleet/common/ProjectRootsHookService;",
  0) {
  override fun get(receiver: Any?) = (receiver as SharedProjectRootStatusEntity).projectRootService

  override fun set(receiver: Any?, value: Any?) {
    (receiver as SharedProjectRootStatusEntity).projectRootService = value as ProjectRootsHookService
  }
}

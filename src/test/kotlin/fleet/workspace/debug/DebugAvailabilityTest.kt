/*
 * Checks how the plug-in works out a project root's debug availability. The first test builds one
 * provider, hook service and jvm backend. It then builds seven roots, giving each listed status to
 * its own root through a status entity, and compares each root's availability with the expected
 * one. The second test runs two copies of debugAvailabilityWorkerSetup on one root. It checks that
 * a single capabilities entity follows status, smart mode, debug support entities and the
 * backend's debugger list. Under pluginTest, the plug-in's workers handle each change once the
 * test scheduler is advanced.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.byEntityType
import example.awaitValue
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.ProjectRootsHookService
import fleet.common.debug.Debuggee
import fleet.common.debug.DebuggeeBackend
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.common.smartMode.SmartModeEntity
import fleet.common.smartMode.SmartModeState
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.protocol.run.TaskType
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals

class DebugAvailabilityTest {
  @Test
  fun `each root's debug availability follows the status that its backend's provider reports for it`() = pluginTest {
    // Each pair holds the status given to root i and the availability expected for it. Index 2
    // repeats Configuring("Indexing") but expects Available instead of NotReady("Indexing"),
    // because only that root is dumb-aware. A null status means the root gets no status entity at
    // all.
    val expected = listOf(
      ProjectRootStatus.Opening to DebugAvailability.NotReady("Opening"),
      ProjectRootStatus.Configuring("Indexing") to DebugAvailability.NotReady("Indexing"),
      ProjectRootStatus.Configuring("Indexing") to DebugAvailability.Available,
      ProjectRootStatus.Ready to DebugAvailability.Available,
      ProjectRootStatus.Failed("No SDK") to DebugAvailability.NotAvailable,
      ProjectRootStatus.Ignored to DebugAvailability.NotAvailable,
      null to DebugAvailability.NotAvailable,
    )
    val roots = change {
      val provider = new(ServiceProviderEntity::class) {}
      val service = new(ProjectRootsHookService::class) { this.provider = provider }
      new(DebuggeeBackend::class) {
        this.provider = provider
        debuggee = Debuggee(setOf("jvm"))
      }
      expected.mapIndexed { i, (status, _) ->
        new(SharedProjectRootEntity::class) {
          id = ProjectRootId("root-$i")
          // "unset" marks roots the plug-in has not yet written, and the settle below waits until
          // none still carries it.
          debugAvailability = DebugAvailability.NotReady("unset")
          dumbAwareDebug = i == 2
        }.also { root ->
          if (status != null) new(SharedProjectRootStatusEntity::class) {
            this.root = root
            this.status = status
            // Every status entity shares this one service, and the service's provider is also the
            // backend's provider; that shared provider links each root to the jvm backend.
            projectRootService = service
          }
        }
      }
    }
    settle { roots.none { it.debugAvailability == DebugAvailability.NotReady("unset") } }
    assertEquals(expected.map { it.second }, roots.map { it.debugAvailability })
  }

  @Test
  fun `debugAvailabilityWorkerSetup keeps one capabilities entity in step with status, smart mode, task types and debuggers`() = pluginTest {
    val root = addRoot(ProjectRootStatus.Opening)
    val smartMode = change { new(SmartModeEntity::class) {} }
    // Two copies run at once so the end of the test can check that they still share one
    // capabilities entity.
    val jobs = List(2) { launch { debugAvailabilityWorkerSetup(root.root) } }
    // singleOrNull gives null both while there is none and when there are two or more.
    val capabilities = awaitValue { byEntityType(SharedProjectRootDebugCapabilities::class).singleOrNull() }
    assertEquals(DebugAvailability.NotReady("Initializing"), capabilities.debugAvailability)

    change { root.status.status = ProjectRootStatus.Ready }
    // Ready gives Available, and the backend's supportedDebuggers is filled from its debuggee,
    // here setOf("jvm").
    settle { capabilities.debugAvailability == DebugAvailability.Available && root.backend.supportedDebuggers == setOf("jvm") }
    change { smartMode.state = SmartModeState.STOPPED }
    // Stopped smart mode takes precedence over the Ready status set above.
    settle { capabilities.debugAvailability == DebugAvailability.NotReady("Smart mode is not running") }
    change { new(DebugSupportEntity::class) { type = TaskType("gradle") } }
    settle { capabilities.supportedRunTaskTypes == setOf(TaskType("gradle")) }
    assertEquals(1, byEntityType(SharedProjectRootDebugCapabilities::class).size)
    // These workers were launched in the test scope, not in the plug-in scope that pluginTest
    // cancels, so they are stopped here.
    jobs.forEach { it.cancel() }
  }
}

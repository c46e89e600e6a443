/*
 * Starts the plug-in with startPlugin under runTest and checks what it contributes: the breakpoint
 * entity type, one XDebugWorkspaceApi under the "debug" service key, and how many worker
 * coroutines are active.
 */
package fleet.workspace.debug

import example.startPlugin
import fleet.common.debug.DebugBreakpointEntity
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class DebugWorkspacePluginTest {
  @Test
  fun `loading registers the breakpoint type and the debug service and starts all workers`() = runTest {
    val (pluginScope, contributions) = startPlugin(coroutineContext)
    assertEquals(listOf<Any>(DebugBreakpointEntity), contributions.entityTypes)
    assertIs<XDebugWorkspaceApi>(contributions.services.getValue("debug").single())
    assertEquals(17, pluginScope.coroutineContext.job.children.count { it.isActive })
    // Cancelling ends the workers so that runTest can finish.
    pluginScope.cancel()
  }
}

/*
 * Supplies a logger keyed to XDebugWorkspaceApi each time it is invoked.
 */
package fleet.workspace.debug

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object LoggerInitializer : () -> KLogger {
  override fun invoke(): KLogger = KLoggers.logger(XDebugWorkspaceApi::class)
}

/*
 * Keeps a private reference to the frame property of debug variable entities.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugVariableEntity

private val debugVariableFrame = DebugVariableEntity::frame

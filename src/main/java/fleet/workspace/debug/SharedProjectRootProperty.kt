/*
 * Exposes an unbound reference to the sharedProjectRoot property, usable with any capabilities
 * instance.
 */
package fleet.workspace.debug

import fleet.common.run.api.SharedProjectRootDebugCapabilities

internal val sharedProjectRootProperty = SharedProjectRootDebugCapabilities::sharedProjectRoot

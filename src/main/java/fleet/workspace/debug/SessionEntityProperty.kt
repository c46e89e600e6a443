/*
 * Keeps a reference to the SessionInfoEntity property that links to its debug session.
 */
package fleet.workspace.debug

private val sessionEntityProperty = SessionInfoEntity::sessionEntity

// Stand-in for the host's run protocol type (fleet.protocol.run): a kind of run task.
package fleet.protocol.run

data class TaskType(val id: String)

// Stand-in for the host's run API (fleet.common.run.api): runs, their requests and tasks, and what
// a root offers for debugging. Not the host's code.
package fleet.common.run.api

import com.jetbrains.rhizomedb.SimpleEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.run.TaskType

sealed interface DebugAvailability {
  data object Available : DebugAvailability
  data object NotAvailable : DebugAvailability
  data class NotReady(val reason: String) : DebugAvailability
}

/** A run task type that some debugger supports. */
class DebugSupportEntity : SimpleEntity() {
  lateinit var type: TaskType
}

class SharedProjectRootDebugCapabilities : SimpleEntity() {
  lateinit var sharedProjectRoot: SharedProjectRootEntity
  lateinit var debugAvailability: DebugAvailability
  var supportedRunTaskTypes: Set<TaskType> = emptySet()

  override fun owners() = listOf(sharedProjectRoot)
}

enum class RunStatus(val terminal: Boolean) { Running(false), Finished(true) }

/** A run, started by a request; a debug session is a run's child. */
class RunEntity : SimpleEntity() {
  var parent: RunEntity? = null
  var request: RunRequestEntity? = null
  var status: RunStatus = RunStatus.Running
}

class RunRequestEntity : SimpleEntity() {
  var runTask: RunTask? = null
}

/** A task to run; [root] is the project root it runs in, if it names one. */
class RunTask(val root: SharedProjectRootEntity?)

val RunEntity.root: RunEntity get() = parent?.root ?: this

fun RunEntity.requestEntity(): RunRequestEntity? = request

fun RunTask.location(): SharedProjectRootEntity? = root

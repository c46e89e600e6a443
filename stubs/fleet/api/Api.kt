// Stand-in for the host's shared API types (fleet.api). Not the host's code.
package fleet.api

/** Where something is: a line of a file, or nowhere known. */
sealed interface Location {
  data object Unknown : Location
  data class FileLine(val path: String, val line: Int) : Location
}

data class ProjectRootId(val id: String)

sealed interface ProjectRootStatus {
  data object Opening : ProjectRootStatus
  data class Configuring(val description: String) : ProjectRootStatus
  data object Ready : ProjectRootStatus
  data class Failed(val message: String) : ProjectRootStatus
  data object Ignored : ProjectRootStatus
}

fun ProjectRootStatus.isReadyForRequests(): Boolean = this == ProjectRootStatus.Ready

fun ProjectRootStatus.isTerminal(): Boolean =
  this == ProjectRootStatus.Ready || this is ProjectRootStatus.Failed || this == ProjectRootStatus.Ignored

/** The outcome of a remote call. */
sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrNull(): T? = (this as? Success)?.value
}

fun <E> RpcResult<*, E>.errorOrNull(): E? = (this as? RpcResult.Failure)?.error

enum class BackendNotificationType { INFO, ERROR }

// Stand-in for the host's logging (fleet.util.logging): writes to standard error; trace and debug
// are on only when the system property "workspace.debug.log" says "trace" or "debug".
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  private val level = System.getProperty("workspace.debug.log").orEmpty()
  val isTraceEnabled get() = level == "trace"
  val isDebugEnabled get() = isTraceEnabled || level == "debug"

  private fun write(kind: String, message: Any?, t: Throwable? = null) =
    System.err.println("[$kind] $name: $message" + (t?.let { " ($it)" } ?: ""))

  fun trace(message: String) { if (isTraceEnabled) write("TRACE", message) }
  fun trace(message: () -> Any?) { if (isTraceEnabled) write("TRACE", message()) }
  fun debug(message: () -> Any?) { if (isDebugEnabled) write("DEBUG", message()) }
  fun warn(t: Throwable?, message: () -> Any?) = write("WARN", message(), t)
  fun error(message: () -> Any?) = write("ERROR", message())
}

object KLoggers {
  fun logger(kClass: KClass<*>) = KLogger(kClass.java.name)
}

// Stand-in for the host's fleet.util.logging package: loggers, written through java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)
  val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)
  val isErrorEnabled: Boolean get() = logger.isLoggable(Level.SEVERE)

  fun debug(message: String) = logger.log(Level.FINE, message)
  fun info(message: String) = logger.log(Level.INFO, message)
  fun info(message: () -> String) {
    if (isInfoEnabled) info(message())
  }

  fun warn(message: () -> String) {
    if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, message())
  }

  fun error(message: String) = logger.log(Level.SEVERE, message)
  fun error(throwable: Throwable, message: String) = logger.log(Level.SEVERE, message, throwable)
  fun error(message: () -> String) {
    if (isErrorEnabled) error(message())
  }
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}

// Stand-in for the host IDE's logger, on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * Only info and debug exist here, unlike the host IDE's logger, which also has warn and error.
 */
class Logger(private val logger: java.util.logging.Logger) {
  companion object {
    fun getInstance(owner: Class<*>) = Logger(java.util.logging.Logger.getLogger(owner.name))
  }

  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun info(message: String) = logger.info(message)

  fun debug(message: String) = logger.fine(message)
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

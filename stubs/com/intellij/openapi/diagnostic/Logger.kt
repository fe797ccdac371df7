// Stand-in for the platform's logger: hands on to java.util.logging, debug being FINE.
package com.intellij.openapi.diagnostic

class Logger(private val logger: java.util.logging.Logger) {
  val isDebugEnabled get() = logger.isLoggable(java.util.logging.Level.FINE)

  fun debug(message: String) = logger.fine(message)

  companion object {
    fun getInstance(type: Class<*>) = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}

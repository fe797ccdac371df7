// Stand-in for the platform's application: its UI thread is the JDK's event dispatch thread.
package com.intellij.util

object application {
  fun invokeLater(runnable: Runnable) = java.awt.EventQueue.invokeLater(runnable)
}

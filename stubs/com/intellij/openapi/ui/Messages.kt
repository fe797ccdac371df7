// Stand-in for the platform's dialogs, on the console.
package com.intellij.openapi.ui

object Messages {
  fun showInfoMessage(message: String, title: String) = println("$title: $message")

  /** Reads one line from standard input; "y" is yes. */
  fun showYesNoDialog(message: String, title: String): Boolean {
    println("$title: $message? [y/n]")
    // This stub reads standard input and returns a Boolean. The platform's showYesNoDialog shows a
    // dialog and returns an int code.
    return readLine()?.trim() == "y"
  }
}

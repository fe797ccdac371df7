// Stand-in for the platform's frontend process info; the host sets controller.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  var controller = false

  fun isController() = controller
}

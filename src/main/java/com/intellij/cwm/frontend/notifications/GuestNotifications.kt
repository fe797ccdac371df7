/*
 * Tells the user through a platform info message that following has stopped.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) = Messages.showInfoMessage("Following stopped", "Follow")
}

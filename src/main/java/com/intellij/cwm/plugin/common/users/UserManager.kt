/*
 * Holds this client's reactive view of the session's users: the listed users with a connected
 * flag, the followers, the lead being followed, the last lead, this client's own user and whether
 * the session is enabled. registerUser lists a user until the given lifetime ends. localUserId has
 * to be set before that, because me is matched only at registration. UserNotifications puts
 * following questions and notices to the user through dialogs, and UserRequestFollowingCookie
 * flags the code run inside its block.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

const val HOST_CLIENT_ID = "Host"

val RdUserModel.isHost get() = userId.clientIdValue == HOST_CLIENT_ID

class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

abstract class UserManager(val project: Project) {
  val serviceLifetime = Lifetime()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = ViewableList<RdUserModel>()
  val leadProperty = Property<RdUserModel?>(null)
  val lead get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val me = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  /** This client's own user id, set by the host before binding. */
  var localUserId: RdUserId? = null

  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // ConnectableUser compares by identity, so registering the same user twice lists it twice.
    connectableUsers.addUnique(lifetime, ConnectableUser(user))
    if (user.userId == localUserId) me.value = user
  }

  abstract fun jumpTo(user: RdUserModel)

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel) = listOf(AnAction("Jump to ${user.name}") { jumpTo(user) })
}

object UserNotifications {
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    // force skips the dialog; onAccept runs on force or on a yes answer.
    if (force || Messages.showYesNoDialog("${user.name} asks you to follow them", "Follow")) onAccept()
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) =
    Messages.showInfoMessage("${fromUser.name}, whom you followed, now follows ${toUser.name}, so you follow ${toUser.name}", "Follow")
}

/** Marks the following requests that this client fires itself. */
object UserRequestFollowingCookie {
  var isLocalChange = false
    private set

  fun using(block: () -> Unit) {
    isLocalChange = true
    try {
      block()
    }
    finally {
      // Reset in finally, so a throwing block doesn't leave later calls flagged.
      isLocalChange = false
    }
  }
}

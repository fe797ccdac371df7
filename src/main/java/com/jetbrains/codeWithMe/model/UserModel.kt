/*
 * Declares the session's user data: users keyed by id, per-user properties, follower ids and the
 * id being followed, plus signals for follow and stop requests, retargets and jumps. The id and
 * request types are data classes, so ids with equal strings are equal keys.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties {
  val connected = Property(false)
}

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

/** The session's users, shared by the host, which writes them and fires the requests, and this client. */
class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  /**
   * A plain HashMap, so adding properties here notifies no one.
   */
  val userProperties = HashMap<RdUserId, RdUserProperties>()
  val followers = ViewableList<RdUserId>()
  val follow = Property<RdUserId?>(null)
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
  val jumpTo = Signal<RdUserId>()
}

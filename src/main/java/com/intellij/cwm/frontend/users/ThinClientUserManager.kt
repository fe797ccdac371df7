/*
 * Keeps the thin client's view of session users in sync with a shared reactive model and carries
 * out following requests from both sides. bindWithModel must run first: it stores the model, then
 * subscribes to each model collection and signal under serviceLifetime, so per-entry work is
 * undone when an entry goes away. The public follow methods write to the same model fields those
 * subscriptions watch. UserRequestFollowingCookie marks changes fired locally so the subscriptions
 * skip them. Log and error texts come from a packed string table in the companion.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * True only when this frontend process is not the controller.
   */
  val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController()

  /**
   * Set once by bindWithModel; any method that reads it before then throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // For each connectable user, the user's connected flag follows the model's value until that
    // entry's lifetime ends; users without properties in the model are skipped.
    connectableUsers.view(serviceLifetime) { lt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(lt, connectableUser.connected)
    }

    // Each model user is registered as a copy with a cleaned name, not as the model object itself.
    model.users.view(serviceLifetime) { lt, _, userModel -> registerUser(lt, sanitizeUser(userModel)) }

    // A follower id with no entry in model.users throws IllegalStateException through error.
    // Otherwise addUnique ties the user to the entry lifetime, so it leaves followersList when the
    // id is removed.
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val seed = 73574390428295L.toInt()
      val user = model.users[userId]
                 ?: error(decode(-1600626840 - 1734, -1600626840 - 13420, seed) + userId +
                          decode(-1600626840 - 1707, -1600626840 - 12724, seed))
      if (logger.isDebugEnabled) {
        logger.debug(decode(-1600626840 - 1708, -1600626840 - 5040, seed) + user.userId.clientIdValue +
                     decode(-1600626840 - 1705, 1600626840 - 2191, seed) + user.name)
      }
      followersList.addUnique(lt, user)
    }

    model.follow.advise(serviceLifetime) { userId ->
      val seed = 24394196357362L.toInt()
      if (userId == null) {
        if (logger.isDebugEnabled) {
          logger.debug(decode(1217902440 - 31901, -1217902440 - -23474, seed))
        }
      }
      else {
        if (logger.isDebugEnabled) {
          logger.debug(decode(1217902440 - 31900, 1217902440 - 24373, seed) + userId)
        }
      }
      // A null id clears the lead. An id that is missing from model.users also gives a null lead.
      leadProperty.value = userId?.let { id -> model.users[id] }
    }

    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val seed = 100992582438766L.toInt()
      val user = model.users[request.userId]
                 ?: error(decode(-721409280 - 17838, -721409280 - 41047, seed) + request.userId +
                          decode(-721409280 - 17837, -721409280 - 32133, seed))
      if (logger.isDebugEnabled) {
        logger.debug(decode(-721409280 - 17828, -721409280 - 23289, seed) + user.userId.clientIdValue +
                     decode(-721409280 - 17827, -721409280 - 20586, seed) + user.name)
      }
      // startFollowing runs only if the user accepts in the prompt built from request.force.
      UserNotifications.askForFollowOtherUser(project, user, request.force) {
        startFollowing(user)
      }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val seed = 137798732710972L.toInt()
      // Throws IllegalStateException when the stop request is aimed at someone other than the
      // local user.
      check(me.value?.userId == userId) { decode(997966980 + 27017, -997966980 - 35971, seed) }

      // Nothing happens, and no notification is shown, when no lead is currently being followed.
      if (lead.value != null) {
        if (logger.isDebugEnabled) {
          logger.debug(decode(997966980 + 27014, 997966980 + 39767, seed))
        }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Turns the session on later on the application thread, after every subscription above is in
    // place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  // strips characters that are not allowed in user names
  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    return RdUserModel(
      user.userId,
      user.name.replace(RdConstants.notAllowedNameCharactersRegex, ""),
      user.colorBucket
    )
  }

  override fun jumpTo(user: RdUserModel) {
    if (logger.isDebugEnabled) {
      logger.debug(decode(1053278520 + 46315, 1053278520 + 37632, 14507346222092L.toInt()) + user.userId)
    }
    model.jumpTo.fire(user.userId)
  }

  fun startFollowing(user: RdUserModel) {
    // Finds the id by model value equality; zero or several matches give null, which clears
    // following.
    val userId = model.users.entries.singleOrNull { it.value == user }?.key
    model.follow.value = userId
    // Snapshots lead as read after the assignment, while stopFollowing snapshots it before
    // clearing.
    recentLead = Property(lead.value)
  }

  fun stopFollowing() {
    val previousLead = Property(lead.value)
    model.follow.value = null
    recentLead = previousLead
  }

  fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks this fire as local so the followingRequest handler in bindWithModel ignores
    // it.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }
  fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val currentSession = ThinClientUnattendedHostControlHost.getInstance()
      .session.value?.model?.session?.value

    // The kick action is added only while an unattended-host session exists, and never for the
    // host.
    return if (currentSession != null && !user.isHost) {
      super.createUserActions(user) + listOf(
        Separator(),
        createKickAction(currentSession, user)
      )
    }
    else {
      super.createUserActions(user)
    }
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    /**
     * Seven masks, cycled by character position in unpackStrings.
     */
    private val ENTRY_MASKS = intArrayOf(109, 121, 35, 38, 10, 70, 35)

    /**
     * 256 entries, so any low byte of a first character picks a valid shift.
     */
    private val CHAR_SHIFTS = intArrayOf(
      110, 194, 73, 245, 240, 168, 21, 18, 68, 23,
      236, 177, 153, 250, 202, 232, 108, 3, 29, 120,
      70, 14, 158, 33, 222, 185, 117, 129, 76, 38,
      184, 187, 72, 96, 54, 89, 136, 128, 140, 61,
      203, 116, 5, 85, 74, 172, 100, 25, 82, 192,
      124, 81, 229, 207, 24, 159, 162, 190, 167, 112,
      199, 189, 228, 91, 247, 20, 214, 102, 148, 200,
      69, 191, 145, 113, 156, 0, 106, 45, 37, 219,
      47, 146, 210, 223, 132, 133, 157, 53, 212, 83,
      26, 94, 98, 231, 104, 211, 63, 144, 237, 51,
      62, 169, 218, 119, 154, 55, 65, 221, 66, 150,
      15, 126, 152, 12, 44, 182, 225, 52, 36, 125,
      32, 249, 123, 138, 193, 105, 107, 170, 242, 122,
      58, 137, 197, 13, 174, 16, 209, 251, 241, 39,
      34, 109, 226, 141, 179, 234, 224, 10, 59, 90,
      233, 235, 43, 42, 88, 217, 2, 49, 97, 64,
      216, 95, 161, 101, 176, 151, 99, 71, 30, 134,
      17, 87, 50, 208, 165, 164, 121, 155, 139, 198,
      115, 41, 213, 118, 127, 246, 79, 195, 186, 181,
      183, 93, 92, 135, 111, 178, 201, 31, 27, 40,
      243, 35, 149, 78, 48, 7, 166, 173, 248, 103,
      131, 255, 230, 11, 147, 8, 239, 84, 19, 196,
      67, 60, 143, 57, 188, 253, 114, 75, 80, 171,
      56, 1, 252, 77, 22, 86, 28, 175, 227, 163,
      4, 46, 215, 142, 180, 254, 244, 6, 220, 205,
      204, 206, 130, 9, 238, 160
    )

    /**
     * Holds unpacked entries; decodedStrings is a parallel cache of decoded results by the same
     * index.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(31)
    private val decodedStrings: Array<String?> = arrayOfNulls(encodedStrings.size)

    init {
      val count = unpackStrings("", 7, 86, 0)
      unpackStrings("", 8, 123, count)
    }

    // Each entry after the first is preceded by a char holding its length.
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
      // Returns start unchanged, so the next call continues filling at the same slot.
      if (blob.isEmpty()) return start
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with key XOR a mask; for example position 9 uses ENTRY_MASKS[2],
          // which is 35.
          chars[j] = (chars[j].code xor (key xor ENTRY_MASKS[j % ENTRY_MASKS.size])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        position += length
        // Returns the next free slot, which the init block passes as start for the second call.
        if (position >= blob.length) return count
        // The char after an entry gives the length of the next one.
        length = blob[position].code
        position++
      }
    }

    // Decodes an entry of the packed string table; decoded strings are cached.
    private fun decode(indexKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits of the mixed key form the index.
      val index = (indexKey xor seed xor 0xffffaa2a.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // An unfilled slot yields an empty string, and that result is not cached.
      val chars = encodedStrings[index]?.toCharArray() ?: return ""
      val shift = CHAR_SHIFTS[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // Low and second bytes of charKey XOR seed give the even and odd keys after the shift; for
      // example a byte of 10 with a shift of 30 gives -20, which wraps to 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and XORs in the decoded char; for example key 0x12
          // rotates to 0x42, so each key depends on the output before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}

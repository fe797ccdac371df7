/*
 * Tests ThinClientUserManager against a fresh UserModel per test, playing the host by writing the
 * model and firing its signals, then checking the manager's lists and properties. After the
 * manager binds, init puts in three users: Ann as host, Me as this client, and a third whose name
 * holds markup characters and a newline. Dialogs go through the Messages stub, with answers queued
 * on standard input and output captured.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.HOST_CLIENT_ID
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.thinclient.unattendedHost.*
import org.junit.Assert.*
import org.junit.Test
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.logging.Level
import java.util.logging.Logger

class ThinClientUserManagerTest {
  private val host = RdUserId(HOST_CLIENT_ID)
  private val guest = RdUserId("guest")
  private val other = RdUserId("other")
  private val model = UserModel()
  /**
   * localUserId is set before binding and before init adds the users, since registerUser matches
   * me only when a user is registered.
   */
  private val manager = ThinClientUserManager(Project("p")).apply { localUserId = guest; bindWithModel(model) }
  private val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }

  private fun user(id: RdUserId) = model.users.getValue(id)
  private fun answer(text: String) = System.setIn(text.byteInputStream())
  private fun <T> Signal<T>.record() = mutableListOf<T>().also { fired -> advise(Lifetime()) { fired += it } }

  init {
    for ((id, name) in listOf(host to "Ann", guest to "Me", other to "<B&o\"b>\n")) {
      model.userProperties[id] = RdUserProperties()
      model.users[id] = RdUserModel(id, name, 0)
    }
  }

  @Test
  fun users() {
    model.userProperties.getValue(other).connected.value = true
    // The test expects the third name stripped of its markup characters and newline, and users
    // listed in insertion order.
    assertEquals(listOf("Ann", "Me", "Bob"), manager.connectableUsers.map { it.user.name })
    assertEquals(listOf(false, false, true), manager.connectableUsers.map { it.connected.value })
    // Removal terminates that entry's lifetime in the ViewableMap, which is expected to drop it
    // from connectableUsers.
    model.users.remove(other)
    assertEquals(listOf("Ann", "Me"), manager.connectableUsers.map { it.user.name })
    // Runs an empty task on the event queue and waits, so anything posted earlier through
    // application.invokeLater has run.
    EventQueue.invokeAndWait {}
    assertTrue(manager.sessionEnabledProperty.value)
  }

  @Test
  fun followers() {
    Logger.getLogger(ThinClientUserManager::class.java.name).level = Level.FINE
    model.followers += other
    assertEquals(listOf(user(other)), manager.followersList)
    model.followers.clear()
    assertTrue(manager.followersList.isEmpty())
    assertThrows(IllegalStateException::class.java) { model.followers += RdUserId("nobody") }
  }

  @Test
  fun followRequestFromHost() {
    answer("n\n")
    model.followingRequest.fire(RdUserFollowingRequest(host, false))
    assertNull(manager.lead.value)
    answer("y\n")
    model.followingRequest.fire(RdUserFollowingRequest(host, false))
    assertEquals(user(host), manager.lead.value)
    answer("")
    // Empty input would read as no, so this expects a forced request to be followed without
    // asking.
    model.followingRequest.fire(RdUserFollowingRequest(other, true))
    assertEquals(other, model.follow.value)
  }

  @Test
  fun stopFollowingRequestAndRetarget() {
    model.follow.value = host
    // A stop request for another user is expected to throw and leave the lead unchanged.
    assertThrows(IllegalStateException::class.java) { model.stopFollowingRequest.fire(other) }
    assertEquals(user(host), manager.lead.value)
    model.stopFollowingRequest.fire(guest)
    assertNull(manager.lead.value)
    assertEquals(user(host), manager.recentLead.value)
    assertTrue("Following stopped" in out.toString())
    model.followingRetarget.fire(RdUserFollowingRetarget(user(guest), user(host)))
    assertTrue(out.toString().lines().any { "Me" in it && "Ann" in it })
  }

  @Test
  fun ownRequests() {
    val requests = model.followingRequest.record()
    val stopRequests = model.stopFollowingRequest.record()
    answer("y\n")
    manager.requestFollowing(user(host), false)
    manager.requestStopFollowing(user(other))
    assertEquals(listOf(RdUserFollowingRequest(host, false)), requests)
    assertEquals(listOf(other), stopRequests)
    // The manager's own requests are expected to go out on the signals without changing
    // model.follow, even with yes queued.
    assertNull(model.follow.value)
  }

  @Test
  fun userActions() {
    val jumps = model.jumpTo.record()
    manager.createUserActions(user(other)).single().actionPerformed()
    assertEquals(listOf(other), jumps)
    val session = UnattendedHostSession()
    val kicks = session.kick.record()
    val control = ThinClientUnattendedHostControlHost.getInstance().session
    control.value = UnattendedHostControlSession(UnattendedHostControlModel().apply { this.session.value = session })
    val actions = manager.createUserActions(user(other))
    assertTrue(actions[1] is Separator)
    actions[2].actionPerformed()
    assertEquals(listOf(other), kicks)
    // The host gets only the jump action, with no kick.
    assertEquals(1, manager.createUserActions(user(host)).size)
    // The control host is a shared singleton, so its session is cleared for the other tests.
    control.value = null
  }
}

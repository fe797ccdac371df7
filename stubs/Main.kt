// Example start: plays the session host's part against this client's user manager.
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.cwm.plugin.common.users.HOST_CLIENT_ID
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel

fun main() {
  val manager = ThinClientUserManager(Project("example"))
  val host = RdUserId(HOST_CLIENT_ID)
  val me = RdUserId("guest")
  val other = RdUserId("other")
  manager.localUserId = me
  val model = UserModel()
  manager.bindWithModel(model)
  for ((id, name) in listOf(host to "Ann", me to "Me", other to "<Bob>")) {
    model.userProperties[id] = RdUserProperties()
    model.users[id] = RdUserModel(id, name, 0)
  }
  model.userProperties.getValue(host).connected.value = true
  model.followers += other
  manager.connectableUsers.forEach { println("${it.user.name} connected: ${it.connected.value}") }
  println("Followers: ${manager.followersList.map { it.name }}")
  model.followingRequest.fire(RdUserFollowingRequest(host, false))
  println("Following: ${manager.lead.value?.name}")
  model.stopFollowingRequest.fire(me)
  println("Following: ${manager.lead.value?.name}")
}

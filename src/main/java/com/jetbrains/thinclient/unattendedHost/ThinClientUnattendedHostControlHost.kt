package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** This client's control of an unattended host; [session] is null while it controls none. */
class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostControlSession?>(null)

  companion object {
    // There is one instance per JVM, so a session set by one caller is seen by all. Tests reset it
    // to null.
    private val instance = ThinClientUnattendedHostControlHost()

    fun getInstance() = instance
  }
}

/**
 * model may be null, and then no session is reachable through it.
 */
class UnattendedHostControlSession(val model: UnattendedHostControlModel?)

class UnattendedHostControlModel {
  val session = Property<UnattendedHostSession?>(null)
}

/** The unattended host's current session; the host answers [kick] by removing that user from it. */
class UnattendedHostSession {
  val kick = Signal<RdUserId>()
}

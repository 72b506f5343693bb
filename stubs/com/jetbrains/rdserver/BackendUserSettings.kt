// Stand-in for the host's backend settings: the name that the host user is shown under.
package com.jetbrains.rdserver

object BackendUserSettings {
  val hostUserName: String = System.getProperty("user.name")
}

// Stand-in for the host IDE's client id: names the host or a connected guest.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("host")
  }
}

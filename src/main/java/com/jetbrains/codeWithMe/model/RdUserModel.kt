/*
 * Data for a session user: its id, shown name, colour index and connection flag.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorIndex: Int)

class RdUserProperties {
  val connected = Property(false)
}

/*
 * Project service holding the flag that says whether the collaboration session runs, plus a view
 * of who follows whom.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property

class UserManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project) = project.service<UserManager>()
  }

  /**
   * A getter, not a stored field: each read asks the current FollowMeManager instance for its
   * followers map.
   */
  val followers: IViewableMap<ClientId, ClientId> get() = FollowMeManager.getInstance(project).followers

  /** True while the collaboration session runs. */
  val sessionEnabled = Property(true)
}

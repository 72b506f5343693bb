/*
 * Backend side of follow-me. It ties the shared following logic to the project's lifetime and sets
 * up the host user when it is made. It checks the event dispatch thread through
 * ThreadingAssertions, which throws IllegalStateException elsewhere. It logs each follow that gets
 * redirected to someone further along the chain.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime

class BackendFollowMeManager(project: Project) : FollowMeManager(project.lifetime) {
  companion object {
    private val LOG = Logger.getInstance(BackendFollowMeManager::class.java)
  }

  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = ThreadingAssertions.assertEventDispatchThread()

  /**
   * For example, host asking to follow alice while alice follows bob logs "host now follows bob
   * instead of alice".
   */
  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    LOG.info("${who.value} now follows ${transitiveFollowId.value} instead of ${whomUser.name}")
  }
}

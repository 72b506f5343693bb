package com.intellij.cwm.plugin.telephony

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.ui.ExperimentalUI

/**
 * Visibility depends only on UI mode, so the group appears or disappears as a whole.
 */
class HostCodeWithMeCallMainGroup : DefaultActionGroup(), ActionRemoteBehaviorSpecification.Frontend {
  /**
   * update runs on a background thread, so its checks must not require the UI thread.
   */
  @Suppress("removal") override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Shown only when the current UI mode matches the mode expected by the telephony manager
    e.presentation.isEnabledAndVisible = ExperimentalUI.isNewUI() == BackendTelephonyManager.expectsNewUI()
  }
}

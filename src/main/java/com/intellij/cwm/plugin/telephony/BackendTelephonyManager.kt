package com.intellij.cwm.plugin.telephony

import com.intellij.ui.ExperimentalUI

object BackendTelephonyManager {
  /** The UI mode in force when the call UI was first set up. */
  private val newUIAtSetup = ExperimentalUI.isNewUI()

  fun expectsNewUI() = newUIAtSetup
}

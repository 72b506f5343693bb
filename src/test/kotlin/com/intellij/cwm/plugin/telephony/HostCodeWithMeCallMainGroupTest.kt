/*
 * Checks that the call group shows only while the UI mode equals the one it was set up in, which
 * is the new UI. Switching to classic hides the group, and switching back shows it again.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.ide.StandInIde
import com.intellij.ide.onEdt
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HostCodeWithMeCallMainGroupTest {
  @Test
  fun `is shown only in the UI mode that the call UI was set up in`() {
    // isCallGroupShown is called outside onEdt because it may itself call onEdt.
    val ide = onEdt { StandInIde() }
    assertTrue(ide.isCallGroupShown())
    onEdt { ide.run("ui classic") }
    assertFalse(ide.isCallGroupShown())
    onEdt { ide.run("ui new") }
    assertTrue(ide.isCallGroupShown())
  }
}

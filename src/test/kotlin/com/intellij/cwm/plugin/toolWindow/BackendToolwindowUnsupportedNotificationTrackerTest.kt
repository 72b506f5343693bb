/*
 * Tests the warning panel put in the header of tool windows marked unsupported while a guest
 * follows the host. Its text and tooltip come from the bundle, and it goes away when the following
 * stops. Once closed, it stays off until the session flag turns false. A header that already holds
 * another component is left as it is.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.ide.StandInIde
import com.intellij.ide.onEdt
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.EditorNotificationPanel
import javax.swing.JLabel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class BackendToolwindowUnsupportedNotificationTrackerTest {
  private val ide = onEdt { StandInIde() }

  private fun run(vararg commands: String) = commands.forEach(ide::run)

  private fun decorator(id: String) = ToolWindowManager.getInstance(ide.project).getToolWindow(id)!!.decorator

  /**
   * Gives null when the header is empty. The cast throws if the header holds some other kind of
   * component, which is why the last test reads the decorator directly.
   */
  private fun warning(id: String) = decorator(id).headerComponent as EditorNotificationPanel?

  @Test
  fun `warns on unsupported windows while anyone follows`() = onEdt {
    // Project is opened without the unsupported mark, so it must get no warning.
    run("open Terminal unsupported", "open Project", "join alice", "follow alice host")
    assertEquals(CodeWithMeBackendBundle.message("toolwindow.unsupported.for.followers.text"), warning("Terminal")!!.text)
    assertEquals(CodeWithMeBackendBundle.message("toolwindow.unsupported.for.followers.tooltip"), warning("Terminal")!!.toolTipText)
    assertNull(warning("Project"))

    run("open Console unsupported")
    assertEquals(warning("Terminal")!!.text, warning("Console")!!.text)

    run("unfollow alice")
    assertNull(warning("Terminal"))
    assertNull(warning("Console"))
  }

  @Test
  fun `a closed warning stays off until the session ends`() = onEdt {
    run("open Terminal unsupported", "join alice", "follow alice host", "close Terminal")
    assertNull(warning("Terminal"))
    // Unfollowing and following again does not bring a closed warning back.
    run("unfollow alice", "follow alice host")
    assertNull(warning("Terminal"))
    // end sets sessionEnabled to false, and after that a new follow shows the warning again.
    run("end", "unfollow alice", "follow alice host")
    assertEquals(CodeWithMeBackendBundle.message("toolwindow.unsupported.for.followers.text"), warning("Terminal")!!.text)
  }

  @Test
  fun `leaves a header that holds another component`() = onEdt {
    run("open Terminal unsupported")
    val header = JLabel()
    // The header is filled before anyone follows, so the warning must not replace it.
    decorator("Terminal").headerComponent = header
    run("join alice", "follow alice host")
    assertSame(header, decorator("Terminal").headerComponent)
  }
}

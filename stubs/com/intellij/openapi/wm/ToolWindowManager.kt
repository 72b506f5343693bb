// Stand-in for the host IDE's tool windows: registers and shows them, and tells the message bus when one is shown.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import javax.swing.JPanel

open class ToolWindow(val id: String) {
  /** The window's content, made when it is first shown. */
  var contentManagerIfCreated: JPanel? = null
    internal set
}

class ToolWindowManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project) = project.service<ToolWindowManager>()
  }

  private val toolWindows = LinkedHashMap<String, ToolWindowEx>()

  val toolWindowIds: List<String> get() = toolWindows.keys.toList()

  fun getToolWindow(id: String): ToolWindowEx? = toolWindows[id]

  fun show(id: String) {
    val toolWindow = toolWindows.getOrPut(id) { ToolWindowEx(id) }
    if (toolWindow.contentManagerIfCreated == null) toolWindow.contentManagerIfCreated = JPanel()
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(toolWindow)
  }
}

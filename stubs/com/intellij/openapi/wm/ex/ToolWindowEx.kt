// Stand-in for the host IDE's tool window internals: the decorator around a window and the listener told when one is shown.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.util.messages.Topic

class ToolWindowEx(id: String) : ToolWindow(id) {
  val decorator = InternalDecoratorImpl()
}

interface ToolWindowManagerListener {
  companion object {
    val TOPIC = Topic(ToolWindowManagerListener::class.java)
  }

  fun toolWindowShown(toolWindow: ToolWindow) {}
}

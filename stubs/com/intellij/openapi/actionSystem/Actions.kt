// Stand-in for the host IDE's action system: an action group updates its presentation on the thread it asks for.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
  var isEnabledAndVisible = true
}

class AnActionEvent(val presentation: Presentation)

open class DefaultActionGroup {
  open fun getActionUpdateThread() = ActionUpdateThread.EDT

  open fun update(e: AnActionEvent) {}
}

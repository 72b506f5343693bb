// Stand-in for the host's tool window modes: which tool windows guests can't be shown, as the host says when it opens them.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class BackendToolWindowMode(val isUnsupported: Boolean)

class BackendToolWindowModeProvider(@Suppress("unused") project: Project) {
  companion object {
    fun getBackendToolWindowMode(id: String, session: ClientProjectSession) =
      BackendToolWindowMode(id in session.project.service<BackendToolWindowModeProvider>().unsupportedIds)
  }

  val unsupportedIds = HashSet<String>()
}

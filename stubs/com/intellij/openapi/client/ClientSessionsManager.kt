// Stand-in for the host IDE's client sessions: a client's session in a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

class ClientProjectSession(val project: Project)

object ClientSessionsManager {
  fun getProjectSession(project: Project, @Suppress("UNUSED_PARAMETER") clientId: ClientId): ClientProjectSession? = ClientProjectSession(project)
}

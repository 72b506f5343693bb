// Stand-in for the host IDE: opens a project with the plug-in's META-INF/plugin.xml and plays the host's part
// for commands read from standard input, printing the state after each.
package com.intellij.ide

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import org.w3c.dom.Element
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory

/** Opens the project; make it on the event dispatch thread. */
class StandInIde {
  /**
   * Reads only this plug-in's own META-INF/plugin.xml, whereas the host IDE loads the descriptors
   * of every installed plug-in.
   */
  private val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(StandInIde::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  val project = Project(plugin)
  /**
   * Only the first group element's class is made, through its no-argument constructor, while the
   * host IDE registers every declared group with its action manager.
   */
  val callGroup = (plugin.getElementsByTagName("group").item(0) as Element).getAttribute("class")
    .let { Class.forName(it).getConstructor().newInstance() as DefaultActionGroup }
  private val guests = HashMap<String, LifetimeDefinition>()

  private fun clientId(name: String) = if (name == "host") ClientId.localId else ClientId(name)

  fun run(command: String) {
    val words = command.trim().split(Regex("\\s+"))
    val followMeManager = FollowMeManager.getInstance(project)
    val toolWindowManager = ToolWindowManager.getInstance(project)
    when (words[0]) {
      "join" -> {
        val guestLifetime = project.lifetime.createNested()
        followMeManager.registerUser(guestLifetime, clientId(words[1]), words[1])
        guests[words[1]] = guestLifetime
      }
      "leave" -> (guests.remove(words[1]) ?: error("${words[1]} has not joined")).terminate()
      "follow" -> followMeManager.registerFollower(clientId(words[1]), clientId(words[2]))
      "unfollow" -> followMeManager.unregisterFollower(clientId(words[1]))
      "open" -> {
        if (words.getOrNull(2) == "unsupported") project.service<BackendToolWindowModeProvider>().unsupportedIds += words[1]
        toolWindowManager.show(words[1])
      }
      "close" -> ((toolWindowManager.getToolWindow(words[1])?.decorator?.headerComponent as? EditorNotificationPanel)
                  ?: error("${words[1]} shows no notification")).closeControl.doClick(0)
      "ui" -> ExperimentalUI.newUI = words[1] == "new"
      "end" -> UserManager.getInstance(project).sessionEnabled.value = false
      else -> error("unknown command: ${words[0]}")
    }
  }

  /** Updates the call group as a toolbar refresh does, on the thread that the group asks for. */
  fun isCallGroupShown(): Boolean {
    val event = AnActionEvent(Presentation())
    if (callGroup.getActionUpdateThread() == ActionUpdateThread.BGT) CompletableFuture.runAsync { callGroup.update(event) }.get()
    else onEdt { callGroup.update(event) }
    return event.presentation.isEnabledAndVisible
  }

  /** The state to print; read it on the event dispatch thread. */
  fun state(): String {
    val followMeManager = FollowMeManager.getInstance(project)
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val users = followMeManager.users.entries.joinToString { (clientId, user) ->
      val connected = followMeManager.getUserProperties(user.userId)?.connected?.value == true
      "${clientId.value} (${user.name}, colour ${user.colorIndex}, ${if (connected) "connected" else "disconnected"})"
    }
    val follows = followMeManager.followers.entries.joinToString { "${it.key.value} -> ${it.value.value}" }
    val toolWindows = toolWindowManager.toolWindowIds.joinToString { id ->
      "$id: ${(toolWindowManager.getToolWindow(id)?.decorator?.headerComponent as? EditorNotificationPanel)?.text ?: "none"}"
    }
    return "users: $users\nfollows: ${follows.ifEmpty { "none" }}\ntool windows: ${toolWindows.ifEmpty { "none" }}"
  }
}

fun <T> onEdt(action: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

fun main() {
  // the plug-in runs with its assertions on, as in the host's internal mode
  StandInIde::class.java.classLoader.setDefaultAssertionStatus(true)
  val ide = onEdt { StandInIde() }
  generateSequence(::readLine).filter { it.isNotBlank() }.forEach { command ->
    println("> $command")
    try {
      onEdt { ide.run(command) }
    }
    catch (e: Throwable) {
      println("error: ${e.message}")
    }
    println(onEdt { ide.state() })
    println("call group: ${if (ide.isCallGroupShown()) "shown" else "hidden"}")
  }
  onEdt { ide.project.close() }
}

// Stand-in for the host IDE's project: made from a plug-in descriptor, it makes that plug-in's project services.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.w3c.dom.Document
import org.w3c.dom.Element

class Project(plugin: Document) {
  val messageBus = MessageBus()
  val lifetimeDefinition = LifetimeDefinition()
  private val implementations = HashMap<String, String>()
  private val services = HashMap<Class<*>, Any>()

  init {
    val declarations = plugin.getElementsByTagName("projectService")
    val preloaded = (0 until declarations.length).mapNotNull { index ->
      val declaration = declarations.item(index) as Element
      val implementation = declaration.getAttribute("serviceImplementation")
      val serviceName = declaration.getAttribute("serviceInterface").ifEmpty { implementation }
      implementations[serviceName] = implementation
      serviceName.takeIf { declaration.getAttribute("preload") == "true" }
    }
    preloaded.forEach { getService(Class.forName(it)) }
  }

  fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    // Services need a constructor that takes a Project here, whereas the host IDE can also build a
    // service with a no-argument constructor.
    Class.forName(implementations[serviceClass.name] ?: serviceClass.name).getConstructor(Project::class.java).newInstance(this)
  })

  fun close() = lifetimeDefinition.terminate()
}

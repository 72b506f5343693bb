// Stand-in for the host IDE's message bus: delivers each published call to every subscriber of the topic.
package com.intellij.util.messages

import java.lang.reflect.Proxy

class Topic<L>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = ArrayList<Pair<Topic<*>, Any>>()

  inner class Connection {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      subscribers += topic to handler
    }
  }

  fun connect() = Connection()

  fun <L> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers.filter { it.first == topic }.forEach { method.invoke(it.second, *args.orEmpty()) }
    })
}

// Stand-in for the host's reactive library: lifetimes whose termination actions run in reverse order.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  protected val terminationActions = ArrayList<() -> Unit>()
  protected var isAlive = true

  fun onTermination(action: () -> Unit) {
    if (isAlive) terminationActions += action else action()
  }

  fun createNested() = LifetimeDefinition().also { nested -> onTermination(nested::terminate) }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    if (!isAlive) return
    isAlive = false
    terminationActions.reversed().forEach { it() }
    terminationActions.clear()
  }
}

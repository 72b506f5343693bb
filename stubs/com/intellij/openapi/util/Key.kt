// Stand-in for the host IDE's typed key.
package com.intellij.openapi.util

class Key<T> private constructor(private val name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }

  override fun toString() = name
}

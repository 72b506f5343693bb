// Stand-in for the host IDE's typed key: a key is told apart from others by identity.
package com.intellij.openapi.util

class Key<T> private constructor() {
  companion object {
    fun <T> create(@Suppress("UNUSED_PARAMETER") name: String) = Key<T>()
  }
}

/*
 * Looks up this plug-in's messages by key, filling in their parameters.
 */
package com.intellij.cwm.plugin

import com.intellij.DynamicBundle

object CodeWithMeBackendBundle : DynamicBundle("messages.CodeWithMeBackendBundle") {
  fun message(key: String, vararg params: Any) = getMessage(key, *params)
}

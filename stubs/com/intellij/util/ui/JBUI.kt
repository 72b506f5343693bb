// Stand-in for the host IDE's theme colours.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      fun warningBackgroundColor() = Color(0xFFF4D6)
    }
  }
}

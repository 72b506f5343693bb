// Stand-in for the host IDE's UI parts: client properties, the notification panel and the UI-mode setting.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?

  fun <T> put(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)

  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  private val label = JLabel()
  val closeControl = JButton("\u00d7")

  init {
    this.background = background
    add(label, BorderLayout.CENTER)
  }

  var text: String
    get() = label.text
    set(value) { label.text = value }

  fun setCloseAction(action: () -> Unit) {
    closeControl.addActionListener { action() }
    add(closeControl, BorderLayout.EAST)
  }
}

object ExperimentalUI {
  /**
   * A settable flag read by isNewUI, whereas in the host IDE the mode follows the IDE's UI setting
   * and has no such field.
   */
  @Volatile var newUI = true

  fun isNewUI() = newUI
}

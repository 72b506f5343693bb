/*
 * Shows a warning banner in the header of each tool window whose backend mode is unsupported, but
 * only while the project has followers. The init block scans all tool windows when the follower
 * set becomes non-empty, checks each window as it is shown, and removes the banners when no
 * followers remain. A banner the user closes sets KEY on the window's decorator, so
 * addNotification skips that window until sessionEnabled turns false and clears the property. The
 * companion fills encodedStrings once when the class loads, and decodeString turns an entry into
 * text on demand, caching the result.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Construction throws if the project has no session for the local client id, because that session
 * is looked up with a non-null assertion.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  companion object {
    /**
     * Seven values used in turn by character position inside each entry; each is xored with the
     * segment key before being applied.
     */
    private val SEGMENT_MASK = intArrayOf(3, 121, 50, 12, 70, 70, 39)

    /**
     * Has 256 entries, indexed by the low byte of an entry's first char, giving the shift
     * subtracted from both starting keys in decodeString.
     */
    private val KEY_PERMUTATION = intArrayOf(
      209, 110, 88, 197, 12, 152, 165, 105, 39, 231,
      218, 14, 97, 121, 173, 168, 30, 127, 124, 242,
      111, 133, 58, 23, 182, 66, 11, 254, 143, 65,
      80, 100, 132, 82, 10, 118, 255, 84, 174, 29,
      55, 200, 51, 241, 63, 1, 131, 50, 137, 117,
      190, 164, 136, 234, 3, 175, 170, 19, 196, 36,
      35, 123, 253, 224, 116, 120, 85, 108, 18, 81,
      225, 149, 72, 122, 75, 169, 17, 211, 147, 56,
      68, 48, 191, 125, 172, 47, 179, 154, 228, 119,
      102, 246, 207, 43, 95, 74, 204, 126, 213, 140,
      230, 226, 141, 232, 138, 0, 171, 142, 160, 52,
      57, 83, 27, 92, 22, 61, 216, 250, 49, 146,
      248, 98, 38, 25, 150, 86, 67, 192, 239, 252,
      215, 144, 202, 2, 167, 229, 96, 128, 7, 206,
      222, 31, 189, 193, 60, 106, 34, 42, 112, 76,
      41, 129, 24, 185, 148, 109, 54, 249, 115, 201,
      101, 107, 183, 9, 203, 227, 188, 45, 151, 198,
      77, 155, 32, 195, 15, 158, 44, 134, 199, 187,
      180, 59, 73, 4, 235, 176, 78, 205, 153, 89,
      53, 6, 13, 28, 16, 251, 156, 87, 194, 99,
      94, 135, 70, 237, 214, 90, 62, 37, 113, 177,
      159, 223, 220, 212, 103, 104, 114, 210, 166, 244,
      217, 236, 20, 161, 233, 64, 21, 186, 91, 130,
      181, 184, 162, 93, 219, 69, 221, 40, 8, 238,
      5, 79, 247, 243, 46, 71, 145, 208, 178, 26,
      157, 163, 139, 240, 33, 245
    )

    /**
     * The first call fills slots from 0 and returns the next free index, and the second call
     * continues from there.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(8).also { table ->
      val count = unpackSegment("5O\u0004:pp\u0011\u0000)\u000d\u00d8\u00b2\u0002w\u00db\u0022D\u00c1\u0091c\u000a\u00fa\u00d2\u0096~\u00ff)'\u00c0\u0086\u0099~;\u00bck(\u000c\u009e\u000e\u00bb\u00b85\u00e3v\u00d9\u0095\u00d4\u00cb\u00cc\u00d7,\u000c\u0080\u0092\u0009s\u00ba\u00a2h\u00d1\u0014a\u00ba\u00ba\u00c4\u009e\u00bc\u00feq\u0007\u00cb\u0082\u00f8\u00fe\u0017\u00ac\u00ee*\u00bc\u00de\u0018\u00b3z4\u00bbV\u00d2\u0091\u00b5A\u00f7\u00d53-\u00a5\u0000\u0000", 7, 22, table, 0)
      unpackSegment("\u0024\u0017\u0018\u00da\u001a\u00b5\u00a8\u0007I\u00b5\u00b7\u0016k\u00d8\u0094\u00cd\u00f0\u00b2'\u00d3R\u0095\u008cl\u00d2\u00be\u009dfZ\u0082", 30, 13, table, count)
    }

    /**
     * Parallel to encodedStrings: the same index holds the decoded form once it has been computed.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Marks a decorator whose banner the user closed; it is read before adding a banner and
     * removed when sessionEnabled becomes false.
     */
    val KEY: Key<Boolean> = Key.create(
      decodeString(1866305730 - (-26113 and 0xFFFF), 1866305730 - (-1510 and 0xFFFF), 54393332093396L.toInt()))

    // Splits a length-prefixed blob into entries, unmasking each character.
    private fun unpackSegment(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starts at -1 so the increment at the top of the loop puts the first entry at 0; later
      // increments step past the length char. With firstLength 7, chars 0..6 form an entry,
      // blob[7] holds the next length, and the next entry starts at 8.
      var offset = -1
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          // The position index restarts at 0 for each entry, so the mask cycle is aligned per
          // entry, not per blob.
          chars[index] = (chars[index].code xor (key xor SEGMENT_MASK[index % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        // A length char is read only while blob remains, so the blob must end exactly after its
        // last entry.
        if (offset >= blob.length) return count
        length = blob[offset].code
      }
    }

    // Resolves an entry of the encoded table, caching the result.
    private fun decodeString(selector: Int, mask: Int, salt: Int): String {
      // The low 16 bits select the slot; they must fall within 0..7, otherwise the array access
      // throws.
      val index = (selector xor salt xor 0x2711) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = KEY_PERMUTATION[chars[0].code and 0xff]
      val mixed = mask xor salt
      // Both keys are wrapped into 0..255. For example, a low byte of 10 with shift 20 gives -10 +
      // 256 = 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and mixes in the char just decoded. Each char
          // therefore depends on the earlier decoded chars of the same parity, so decoding must
          // run in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  init {
    val connection = project.messageBus.connect()
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Without followers, a newly shown window gets no banner.
        if (!hasFollowers()) return
        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Records whether banners were pushed for the current non-empty follower set, so changes among
    // existing followers do not trigger a rescan and an empty set removes banners only once.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        if (!isShown) {
          isShown = true

          val toolWindowManager = ToolWindowManager.getInstance(project)
          for (toolWindowId in toolWindowManager.toolWindowIds) {
            val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
            val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindowId, session)
            if (mode.isUnsupported) {
              addNotification(toolWindow)
            }
          }
        }
      } else {
        if (!isShown) return@advise
        isShown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (toolWindowId in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
          removeNotification(toolWindow)
        }
      }
    }

    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (toolWindowId in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
        // Windows whose content was never created are skipped, matching the guard in
        // addNotification.
        if (toolWindow.contentManagerIfCreated == null) continue
        ClientProperty.remove(((toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl) ?: continue, KEY)
      }
    }
  }

  private fun hasFollowers() = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(toolWindow: ToolWindow) {
    // Bails out if content is not created, if the decorator is not an InternalDecoratorImpl, or if
    // the user already dismissed the banner here.
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = ((toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl) ?: return
    if (ClientProperty.get(decorator, KEY) == true) return

    // Only an empty header is filled; an existing header component is never replaced.
    if (decorator.headerComponent == null) {
      val notification = MyNotification()
      notification.text = CodeWithMeBackendBundle.message(
        decodeString(-2022934380 - 24462, 2022934380 + 10443, 16653860224533L.toInt()))
      notification.toolTipText = CodeWithMeBackendBundle.message(
        decodeString(-2022934380 - 24461, 2022934380 + 30030, 16653860224533L.toInt()))
      notification.setCloseAction {
        // Acts only if the header still holds this banner, then sets KEY so that later shows and
        // scans leave the window alone.
        if (decorator.headerComponent !is MyNotification) return@setCloseAction
        ClientProperty.put(decorator, KEY, true)
        decorator.headerComponent = null
      }

      decorator.headerComponent = notification
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = ((toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl) ?: return
    // Removes only this tracker's banner and leaves KEY in place, so a dismissed window stays
    // dismissed until the session ends.
    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }


  /**
   * A marker subclass, so the header can be recognized by type when closing or removing the
   * banner.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}

/*
 * Tests FollowMeManager by driving a StandInIde with text commands (join, leave, follow, unfollow)
 * on the event dispatch thread and then reading the manager's user, property, colour and follow
 * maps. Users are named by client id, and "host" maps to the local id.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.StandInIde
import com.intellij.ide.onEdt
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rdserver.BackendUserSettings
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class FollowMeManagerTest {
  /**
   * The IDE must be made on the event dispatch thread, because the manager's thread checks fail
   * anywhere else.
   */
  private val ide = onEdt { StandInIde() }
  private val manager = FollowMeManager.getInstance(ide.project)
  private val host = ClientId.localId
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")

  private fun run(vararg commands: String) = commands.forEach(ide::run)

  @Test
  fun `users get free colours and leave with their properties, colour and follows`() = onEdt {
    // Host, alice, bob and five guests make eight users, so eight distinct colour indices means no
    // two users share one.
    run("join alice", "join bob", *(1..5).map { "join guest$it" }.toTypedArray())
    assertEquals(BackendUserSettings.hostUserName, manager.getUser(host).name)
    assertEquals(manager.users.keys, manager.connectableUsers.keys)
    assertEquals(8, manager.users.values.map { it.colorIndex }.toSet().size)
    assertTrue(manager.getUserProperties(bob).connected.value)
    val bobColour = manager.getUser(bob).colorIndex

    // alice follows bob when he leaves, and only host -> alice is left afterwards, so a leaving
    // user's follows are dropped along with him.
    run("follow host alice", "follow alice bob", "leave bob")
    assertFalse(bob in manager.users || bob in manager.connectableUsers)
    assertNull(manager.getUserProperties(RdUserId("bob")))
    assertEquals(mapOf(host to alice), manager.followers.toMap())

    // Rejoining under the same name must give back the colour index bob had before.
    run("join bob")
    assertEquals(bobColour, manager.getUser(bob).colorIndex)
  }

  @Test
  fun `looks users up by client and user id`() = onEdt {
    run("join alice")
    assertEquals("alice", manager.getUser(alice).name)
    // assertSame, not assertEquals: the look-up by user id and the look-up by client id must
    // return one shared object.
    @Suppress("DEPRECATION")
    assertSame(manager.getUserProperties(RdUserId("alice")), manager.getUserProperties(alice))
  }

  @Test
  fun `follows directly, mutually and transitively`() = onEdt {
    val retargeted = ArrayList<String>()
    // Catches BackendFollowMeManager's info messages through java.util.logging, whose logger has
    // the class's name.
    val log = Logger.getLogger(BackendFollowMeManager::class.java.name)
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { retargeted += record.message }
      override fun flush() {}
      override fun close() {}
    }
    log.addHandler(handler)
    // Mutual following is allowed, with alice and bob each following the other.
    run("join alice", "join bob", "follow alice bob", "follow bob alice")
    assertEquals(mapOf(alice to bob, bob to alice), manager.followers.toMap())

    // host asks for alice, who follows bob, so the follow is redirected to bob and logged exactly
    // once.
    run("follow host alice")
    assertEquals(bob, manager.followers[host])
    log.removeHandler(handler)
    assertEquals(listOf("host now follows bob instead of alice"), retargeted)

    run("unfollow host")
    assertNull(manager.followers[host])
  }

  @Test
  fun `answers who follows whom`() = onEdt {
    // This gives bob -> alice, alice -> host and host -> alice. Host and alice follow each other
    // (full sync), and bob only follows alice, so alice's followers are host and bob.
    run("join alice", "join bob", "follow bob alice", "follow alice host", "follow host alice")
    assertTrue(manager.isFollowing(bob, alice))
    assertTrue(manager.isHostFollowingClient(alice))
    assertTrue(manager.isClientFollowingHost(alice))
    assertFalse(manager.isClientFollowingHost(bob))
    assertTrue(manager.isFullSyncBetween(alice, host))
    assertTrue(manager.isFullSyncBetweenHostAndClient(alice))
    assertFalse(manager.isFullSyncBetween(bob, alice))
    assertEquals(setOf(host, bob), manager.getFollowers(alice).toSet())
    assertEquals(listOf(bob), manager.getFollowersWithoutHost(alice))
  }

  @Test
  fun `a dropped connection leaves connected users`() = onEdt {
    run("join alice")
    // Dropping alice's connection keeps her in users but removes her from connectedUsers, and her
    // user properties show the change.
    manager.connectableUsers.getValue(alice).connected.value = false
    assertEquals(setOf(host), manager.connectedUsers.keys)
    assertFalse(manager.getUserProperties(alice).connected.value)
  }

  @Test
  fun `refuses a second registration, unknown clients, following oneself and other threads`() {
    onEdt {
      run("join alice")
      assertFailsWith<AssertionError> { run("join alice") }
      // The message ends with the unknown client id's string form.
      assertTrue(assertFailsWith<IllegalStateException> { manager.getUser(bob) }.message!!.endsWith("$bob"))
      assertFailsWith<IllegalStateException> { manager.getUserProperties(bob) }
      // Following oneself is refused with an AssertionError.
      assertFailsWith<AssertionError> { manager.registerFollower(alice, alice) }
    }
    // Outside onEdt, even a known user can't be read, because the manager's thread check throws
    // IllegalStateException.
    assertFailsWith<IllegalStateException> { manager.getUser(alice) }
  }
}

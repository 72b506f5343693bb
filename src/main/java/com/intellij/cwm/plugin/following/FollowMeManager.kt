/*
 * Keeps the session's user registry and a who-follows-whom map, all mutated on the dispatch thread
 * checked by assertIsDispatchThread. registerUser assigns a colour bucket, links the user's
 * connected flag into a fresh RdUserProperties, and adds the model to users. Every users entry is
 * mirrored into connectableUsers. Cleanup runs when the lifetime passed to registerUser terminates
 * and drops the user, their properties and every follow link touching them. registerFollower
 * resolves one level of chained following and reports a retarget through a subclass hook.
 * Assertion and log texts come from a companion pool, decoded on first use and then cached.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * The constructor lifetime bounds the mirroring of users into connectableUsers. Subclasses supply
 * the thread check and the retarget callback.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

  /**
   * The two 33-slot arrays share one index space: slot i of decodedStrings caches the decoded form
   * of slot i of encodedStrings.
   */
  companion object {
    // Encoded string pool, filled from two packed blobs
    private val encodedStrings: Array<String?> = arrayOfNulls(33)

    // Lazily decoded strings, indexed like the encoded pool
    private val decodedStrings: Array<String?> = arrayOfNulls(33)

    /**
     * The loop walks two blobs, each a run of length-prefixed chunks, and stores every unmasked
     * chunk in encodedStrings in order. The first chunk of each blob has a fixed length (8, then
     * 13) and no prefix. After a chunk is read, position sits on the char holding the next chunk's
     * length. Example for the first blob: position goes from -1 to 0, chars 0..7 are taken, and
     * position becomes 8. blob[8] gives the next length, and the next turn starts reading at 9.
     * Both blobs together must hold no more than 33 chunks.
     */
    init {
      var count = 0
      var blob = "{|W59Ot{\u0000\u0000\u0000\u001c/xc\u00ferGn:g\u0013M\u00119\u00f8\u00a5\u0001\u008c\u00ff=\u0092(\u00d4\u00ab\u000eGn\u00d6r\u0010\u0011zAq'\u00d3\u00ebD\u0007\u00cc\u0097\u00f3h\u00b7\u00d4\u00c9\u0010\u00b8\u00c2F+\u0013r\u0013\u00b0\u00d2\u008e\u00ee\u009b\u0093\u0097\u0084@\u0000\u001dI\u00bbwm3\u00dd\u0092\u009e\u00c4\u00ab\u0087\u00d5Y\u00be\u00d6\u00d6d\u00cc:\u000f\u0090\u00af\u00f4\u0091\u0088i\u0084\u00a9\u00ee\u0000\u001cl\u001a6/g9\u00d7v o\u00cf\u0085\u0003.\u00adXq7\u0086c\u00c1^\u00c4j\u0085)=6\u0000\u0000\u001eW\u001al\u00b2\u0093\u00c4@O\u00b4\u0022\u00eb/\u00fbT'\u00d2nf\u00d7M\u0012\u0017.[*#\u000c\u00d8\u00c4\u00f0\u0005g\u0017j\u0013S\u0001\u001e\u0009+\u00b42\u00ce_\u009a\u000a\u0014.\u0001H\u0000\u0005\u008d:7\u00b6\u00f8\u0001\u00af\u0012\u00f4\u00a3\u00d2\u0098',\u0088).\u00b7\u0010\u00c7!\u0001\u0004\u001dk\u001e\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
      var blobLength = blob.length
      var chunkLength = 8
      var position = -1
      var key = 77
      var secondPass = false
      // The loop has no exit condition of its own. It leaves only through the break once the
      // second blob is used up.
      while (true) {
        position++
        val chunk = blob.substring(position, position + chunkLength)
        encodedStrings[count++] = unmaskChunk(chunk, key).intern()
        position += chunkLength
        // If a char remains, it is a length prefix, so the loop continues with the same blob.
        if (position < blobLength) {
          // each following chunk is prefixed with its length
          chunkLength = blob[position].code
          continue
        }
        // Once the first blob is used up, the same variables are reset for the second blob with
        // its own first-chunk length and key, and secondPass stops the loop after it.
        if (secondPass) break
        blob = "\u00e9P^\u00bd\u00b5\u00dc\u00aa\u00daK\u00c8\u0091Y\u00ce\u0012\u00c6*\u0091\u00c5F\u000d\u009f\u00ff\u0085\u00b3Z\u0001\u00b7\u0012\u00cf\u00f2R\u00f1\u0010\u00a7\u00a5}\u001f\u00ac,<\u00a3\u00ef4\u0091\u0014\u00a4\u00be\u00ba\u00bd"
        blobLength = blob.length
        chunkLength = 13
        position = -1
        key = 114
        secondPass = true
      }
    }

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    fun getInstance(project: Project) = project.service<FollowMeManager>()

    /**
     * Each char is XORed with key XOR a mask, and the mask repeats every seven positions according
     * to index mod 7. XOR is its own inverse, so running the same key over the output restores the
     * input.
     */
    private fun unmaskChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 22
          1 -> 17
          2 -> 58
          3 -> 88
          4 -> 84
          5 -> 34
          else -> 25
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars)
    }

    /**
     * The slot index is selector XOR salt XOR a fixed constant, cut to 16 bits. Callers pass
     * arguments that must land in 0..32 so the slot exists. The first call for a slot decodes it
     * and caches the result, and later calls return the cached string.
     */
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      val index = (selector xor salt xor 0xffffad43L.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // the first char picks the shift applied to both rolling keys
        val shift = when (chars[0].code and 0xff) {
          0 -> 184
          1 -> 45
          2 -> 231
          3 -> 255
          4 -> 235
          5 -> 43
          6 -> 163
          7 -> 93
          8 -> 91
          9 -> 90
          10 -> 30
          11 -> 6
          12 -> 122
          13 -> 138
          14 -> 220
          15 -> 54
          16 -> 100
          17 -> 38
          18 -> 190
          19 -> 65
          20 -> 113
          21 -> 199
          22 -> 62
          23 -> 137
          24 -> 167
          25 -> 223
          26 -> 41
          27 -> 64
          28 -> 102
          29 -> 159
          30 -> 1
          31 -> 3
          32 -> 87
          33 -> 26
          34 -> 125
          35 -> 97
          36 -> 254
          37 -> 155
          38 -> 77
          39 -> 74
          40 -> 103
          41 -> 128
          42 -> 119
          43 -> 75
          44 -> 24
          45 -> 5
          46 -> 46
          47 -> 222
          48 -> 161
          49 -> 216
          50 -> 127
          51 -> 44
          52 -> 166
          53 -> 92
          54 -> 21
          55 -> 53
          56 -> 59
          57 -> 194
          58 -> 135
          59 -> 101
          60 -> 204
          61 -> 241
          62 -> 89
          63 -> 110
          64 -> 224
          65 -> 160
          66 -> 126
          67 -> 35
          68 -> 225
          69 -> 185
          70 -> 178
          71 -> 112
          72 -> 249
          73 -> 29
          74 -> 42
          75 -> 238
          76 -> 233
          77 -> 20
          78 -> 240
          79 -> 146
          80 -> 144
          81 -> 83
          82 -> 162
          83 -> 214
          84 -> 32
          85 -> 114
          86 -> 203
          87 -> 82
          88 -> 31
          89 -> 252
          90 -> 2
          91 -> 50
          92 -> 250
          93 -> 202
          94 -> 115
          95 -> 174
          96 -> 175
          97 -> 168
          98 -> 189
          99 -> 88
          100 -> 205
          101 -> 180
          102 -> 73
          103 -> 118
          104 -> 157
          105 -> 96
          106 -> 170
          107 -> 179
          108 -> 34
          109 -> 182
          110 -> 210
          111 -> 192
          112 -> 158
          113 -> 120
          114 -> 177
          115 -> 219
          116 -> 172
          117 -> 63
          118 -> 237
          119 -> 165
          120 -> 229
          121 -> 57
          122 -> 156
          123 -> 217
          124 -> 242
          125 -> 16
          126 -> 36
          127 -> 56
          128 -> 95
          129 -> 209
          130 -> 153
          131 -> 197
          132 -> 58
          133 -> 243
          134 -> 246
          135 -> 133
          136 -> 208
          137 -> 86
          138 -> 55
          139 -> 136
          140 -> 51
          141 -> 37
          142 -> 109
          143 -> 25
          144 -> 71
          145 -> 143
          146 -> 148
          147 -> 18
          148 -> 181
          149 -> 196
          150 -> 164
          151 -> 248
          152 -> 60
          153 -> 117
          154 -> 245
          155 -> 105
          156 -> 98
          157 -> 230
          158 -> 130
          159 -> 107
          160 -> 68
          161 -> 70
          162 -> 207
          163 -> 206
          164 -> 124
          165 -> 227
          166 -> 106
          167 -> 247
          168 -> 183
          169 -> 94
          170 -> 33
          171 -> 221
          172 -> 198
          173 -> 22
          174 -> 27
          175 -> 61
          176 -> 10
          177 -> 211
          178 -> 28
          179 -> 142
          180 -> 66
          181 -> 232
          182 -> 104
          183 -> 134
          184 -> 99
          185 -> 141
          186 -> 69
          187 -> 123
          188 -> 228
          189 -> 213
          190 -> 8
          191 -> 173
          192 -> 151
          193 -> 4
          194 -> 140
          195 -> 193
          196 -> 76
          197 -> 234
          198 -> 251
          199 -> 23
          200 -> 131
          201 -> 171
          202 -> 187
          203 -> 145
          204 -> 7
          205 -> 129
          206 -> 201
          207 -> 39
          208 -> 154
          209 -> 14
          210 -> 17
          211 -> 80
          212 -> 13
          213 -> 111
          214 -> 81
          215 -> 15
          216 -> 116
          217 -> 239
          218 -> 48
          219 -> 78
          220 -> 108
          221 -> 0
          222 -> 188
          223 -> 218
          224 -> 195
          225 -> 253
          226 -> 149
          227 -> 84
          228 -> 226
          229 -> 191
          230 -> 9
          231 -> 236
          232 -> 147
          233 -> 72
          234 -> 200
          235 -> 67
          236 -> 121
          237 -> 186
          238 -> 52
          239 -> 19
          240 -> 40
          241 -> 244
          242 -> 139
          243 -> 11
          244 -> 152
          245 -> 12
          246 -> 47
          247 -> 212
          248 -> 79
          249 -> 169
          250 -> 215
          251 -> 132
          252 -> 85
          253 -> 176
          254 -> 150
          else -> 49
        }
        // Two starting keys come from seed XOR salt: the even key from the low byte and the odd
        // key from the next byte. Each has the shift subtracted and is wrapped into 0..255.
        // Example: a low byte of 10 with shift 45 gives -35, which becomes 221.
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate rolling keys. After each char is XORed, its key is
        // rotated right by 3 within 8 bits and XORed with the newly decoded char. Each output char
        // therefore depends on all earlier decoded chars of the same parity, so decoding must run
        // front to back.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The decoded text is interned and cached, so later calls skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  private var nextId: Int = 0

  /**
   * The main registry, keyed by session client id. It is exposed read-only as users, and its
   * entries feed connectableUsers.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers

  /**
   * Properties are keyed by RdUserId, which registerUser builds from the ClientId's value. Lookups
   * by ClientId convert the same way.
   */
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()

  /**
   * An entry maps a follower to the single user it follows. Assigning the key again replaces the
   * old target.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers

  /**
   * Builds a fresh snapshot on each read, keeping only users whose connected property is currently
   * true.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = connectableUsers.toMap().filter {
      it.value.connected.value
    }

  val telephonyUsersCounter = OptProperty(0)

  /**
   * Each model put into myUsers is mirrored as a ConnectableUser whose connected flag starts at
   * true.
   */
  init {
    myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
  }

  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  /**
   * This is a list, not a set, so two users can hold the same bucket. remove at termination drops
   * only one occurrence, which keeps the other user's claim.
   */
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  protected abstract fun assertIsDispatchThread()

  /**
   * Called from registerFollower when the requested target already follows someone else, so the
   * follower was redirected to that user instead.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * The host registers under the local client id, which the host-related queries below compare
   * against.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * The order matters. The view on connectableUsers is subscribed before the model enters myUsers,
   * so the mirrored entry triggers the callback that pipes connected into the new properties. The
   * properties are stored before the model is published, so listeners on users can already find
   * them.
   */
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val salt = 92897232134644L.toInt()
    assertIsDispatchThread()

    // Registering the same client twice is rejected, because a second registration would claim a
    // second colour bucket and add a second termination handler.
    assert(clientId !in users) { "${decryptString(-1384492410 - 17875, 1384492410 - 2881, salt)}$clientId" }

    // The bucket is chosen from the user name and the buckets already taken, then recorded so
    // later users see it as occupied.
    val colorIndex = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorIndex)

    val userId = RdUserId(clientId.value)
    val userProperties = RdUserProperties()

    connectableUsers.view(lifetime) { entryLifetime, entry ->
      if (entry.key.value == userId.clientIdValue) {
        entry.value.connected.flowInto(entryLifetime, userProperties.connected)
      }
    }
    myUserProperties[userId] = userProperties

    val rdUserModel = RdUserModel(userId, userName, colorIndex)
    myUsers[clientId] = rdUserModel

    LOG.debug {
      "${decryptString(-1384492410 - 17876, 1384492410 + 7996, salt)}$userName${decryptString(-1384492410 - 17877, 1384492410 - 4247, salt)}${clientId.value}"
    }

    // Cleanup runs on the dispatch thread when this user's lifetime ends. It removes the colour
    // claim, the model and the properties, then every follow link from or to this client.
    lifetime.onTermination {
      val terminationSalt = 90239739588507L.toInt()
      assertIsDispatchThread()
      assert(clientId in users) {
        "${decryptString(1818334110 - 53465, 1818334110 - 42283, terminationSalt)}${clientId.value}"
      }

      LOG.debug {
        "${decryptString(1818334110 - 53464, 1818334110 - 64065, terminationSalt)}$userName${decryptString(1818334110 - 53463, -1818334110 + 45277, terminationSalt)}${clientId.value}"
      }

      occupiedColorBuckets.remove(colorIndex)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)

      myFollowers.remove(clientId)
      // The entries are copied first because the loop removes entries from the same map while
      // iterating it.
      followers.toList().forEach { (who, whom) ->
        if (whom == clientId) {
          myFollowers.remove(who)
        }
      }
    }
  }

  /**
   * Throws IllegalStateException for an unregistered client instead of returning null.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    val salt = 96665092718116L.toInt()
    assertIsDispatchThread()
    return users[clientId] ?: error("${decryptString(1736284290 - 50451, -1736284290 + 53165, salt)}$clientId")
  }

  /**
   * Returns null rather than throwing when the id has no properties.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val salt = 55422542971245L.toInt()
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
           ?: error("${decryptString(-284946180 - 58584, 284946180 + 61631, salt)}$clientId")
  }

  /**
   * Follow chains are resolved one level only. Example: if B follows C, then A following B is
   * stored as A following C, and the hook gets (C, A, B's model). If C in turn follows D, A still
   * points at C. If B already follows A, the direct link A→B is kept, giving mutual following.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val salt = 6980087443282L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { "${decryptString(-765579870 - -5242, -765579870 - -4831, salt)}$who" }

    // Both lookups throw for unknown users, before the followers map is touched.
    val whoUserName = getUser(who).name
    val whomUser = getUser(whom)
    val whomUserName = whomUser.name

    LOG.info("${decryptString(-765579870 - -5245, 765579870 + 6409, salt)}$whoUserName" +
             "${decryptString(-765579870 - -5244, 765579870 - 7149, salt)}$who" +
             "${decryptString(-765579870 - -5215, 765579870 - 3746, salt)}$whomUserName" +
             "${decryptString(-765579870 - -5214, 765579870 - 19759, salt)}$whom")

    val transitiveFollowId = followers[whom]

    myFollowers[who] = whom

    if (transitiveFollowId == null) return

    // following someone who already follows us back keeps the direct link
    if (transitiveFollowId == who) return

    myFollowers[who] = transitiveFollowId
    onFollowingRetargeted(transitiveFollowId, who, whomUser)
  }

  /**
   * Only the caller's own outgoing link is removed. Users who follow `who` keep following it. An
   * unknown `who` throws in getUser first.
   */
  fun unregisterFollower(who: ClientId) {
    val salt = 136671995048319L.toInt()
    assertIsDispatchThread()

    val whoUserName = getUser(who).name

    LOG.info("${decryptString(-1840747080 - -11895, 1840747080 - 15005, salt)}$whoUserName" +
             "${decryptString(-1840747080 - -11888, -1840747080 - -30036, salt)}$who" +
             decryptString(-1840747080 - -11889, -1840747080 + 35579, salt))

    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks only the direct stored target, so a user reached through a chain does not count.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  /**
   * Both directions must be stored, which registerFollower produces when the second user already
   * follows the first.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  /**
   * Scans every entry, so the cost grows with the number of followers. Only direct followers are
   * returned, in the map's iteration order.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers.entries.filter { it.value == whom }.map { it.key }
  }

  /**
   * Same as getFollowers, minus the host's local id.
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }
  }
}

package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val BUCKET_COUNT = 8

  /** The name's own bucket, or the next free one after it; the name's own when none is free. */
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    val preferred = Math.floorMod(userName.hashCode(), BUCKET_COUNT)
    return (0 until BUCKET_COUNT).map { (preferred + it) % BUCKET_COUNT }.firstOrNull { it !in occupiedBuckets } ?: preferred
  }
}

/*
 * Holds statistics for one hole. Every field may be null except number, finished, provisional and
 * penalties.
 */
package es.ixvevio.golfplayer

data class HoleStat(
    val number: Int,
    val par: Int?,
    val total: Int?,
    val finished: Boolean,
    val provisional: Boolean,
    val gir: Boolean?,
    val fairway: Boolean?,
    val putts: Int?,
    val recovered: Boolean?,
    val bunkerRecovery: Boolean?,
    val penalties: Int,
    val firstPuttMeters: Double?
)

/*
 * Checks the route-knowledge rules as plain JVM unit tests, without Robolectric: the expiry date
 * computed from acquisition, drive or manual date, the status drawn from the days left against a
 * threshold, and analyzeRecording's matching of recorded points to stored items and its cutting of
 * unknown runs into segments. The expected values come from fixed settings, a single now and point
 * lines whose spacing sets the distances.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import de.miradex.app.data.model.StreckenkenntnisItem
import de.miradex.app.data.model.StreckenkenntnisKind
import de.miradex.app.data.model.StreckenkenntnisSettings
import de.miradex.app.data.model.StreckenkenntnisStatus
import de.miradex.app.data.model.StreckenkenntnisWaypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Expiry and status of StreckenkenntnisItem, and analyzeRecording's matching and segment thresholds. */
class StreckenkenntnisRulesTest {
    private val day = 86_400_000L
    /**
     * now is taken once, so every expected value and item date refer to the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * Of these values, the expiry test checks the first three: 100 days from acquisition for a
     * STRECKE, 30 days from a drive, and 200 days from acquisition for an OERTLICHKEIT.
     */
    private val settings = StreckenkenntnisSettings(100, 30, 200, 50, 60)

    private fun item(kind: StreckenkenntnisKind = StreckenkenntnisKind.STRECKE, erworben: Long? = null, befahren: Long? = null, bis: Long? = null, wp: List<StreckenkenntnisWaypoint> = emptyList()) =
        StreckenkenntnisItem(kind = kind, name = "X", erworbenAmMillis = erworben, letztesBefahrenAmMillis = befahren, gueltigBisMillis = bis, waypoints = wp)

    /** n points northwards from lat, step degrees apart (0.001° ≈ 111 m). */
    private fun line(lat: Double, n: Int, step: Double) = List(n) { StreckenkenntnisWaypoint(latitude = lat + it * step, longitude = 7.0) }

    /**
     * Example: acquired 10 days ago, a STRECKE expires 90 days from now. With a drive at now, it
     * expires now + 30 days instead.
     */
    @Test fun `expiry uses the period of the anchor and a manual date wins`() {
        val acquired = now - 10 * day
        assertEquals(acquired + 100 * day, item(erworben = acquired).computedGueltigBisMillis(settings))
        assertEquals(acquired + 200 * day, item(StreckenkenntnisKind.OERTLICHKEIT, erworben = acquired).computedGueltigBisMillis(settings))
        // A drive replaces the acquisition as anchor and uses the drive period.
        assertEquals(now + 30 * day, item(erworben = acquired, befahren = now).computedGueltigBisMillis(settings))
        // A manual expiry date wins even though it is earlier than the drive-based date, now + 5
        // days against now + 30 days.
        assertEquals(now + 5 * day, item(erworben = acquired, befahren = now, bis = now + 5 * day).computedGueltigBisMillis(settings))
        // With no date set at all, there is no expiry date, so daysRemaining is null.
        assertNull(item().daysRemaining(settings))
    }

    @Test fun `status follows days left and threshold`() {
        // Acquired 10 days ago leaves 90 days. That is above a threshold of 60 (OK) but not above
        // 90 (expiring soon). Acquired 101 days ago leaves −1 day, which is expired. An item
        // without dates counts as OK.
        assertEquals(StreckenkenntnisStatus.OK, item(erworben = now - 10 * day).status(settings, 60))
        assertEquals(StreckenkenntnisStatus.EXPIRING_SOON, item(erworben = now - 10 * day).status(settings, 90))
        assertEquals(StreckenkenntnisStatus.EXPIRED, item(erworben = now - 101 * day).status(settings, 60))
        assertEquals(StreckenkenntnisStatus.OK, item().status(settings, 60))
        // The boundaries: negative days means expired; 0 up to and including the threshold means
        // expiring soon; above the threshold means OK.
        assertEquals(StreckenkenntnisStatus.EXPIRING_SOON, StreckenkenntnisStatus.from(0, 60))
        assertEquals(StreckenkenntnisStatus.EXPIRING_SOON, StreckenkenntnisStatus.from(60, 60))
        assertEquals(StreckenkenntnisStatus.OK, StreckenkenntnisStatus.from(61, 60))
        assertEquals(StreckenkenntnisStatus.EXPIRED, StreckenkenntnisStatus.from(-1, 60))
    }

    @Test fun `matching keeps items from 15 percent coverage and ignores places`() {
        // The stored item has 20 points. Recording its first 3 covers 3/20 = 0.15, which is just
        // kept, while 2/20 = 0.10 is dropped. The place has identical points but is never matched.
        val stored = item(wp = line(50.0, 20, 0.01))
        val place = item(StreckenkenntnisKind.OERTLICHKEIT, wp = line(50.0, 20, 0.01))
        val three = analyzeRecording(line(50.0, 3, 0.01), listOf(stored, place))
        assertEquals(listOf(stored), three.matched.map { it.item })
        assertEquals(3, three.matched.single().matchedStoredCount)
        assertEquals(0.15, three.matched.single().coverage, 1e-9)
        assertEquals(emptyList<MatchedItem>(), analyzeRecording(line(50.0, 2, 0.01), listOf(stored)).matched)
        // A single recorded point yields neither a match nor an unknown segment.
        assertEquals(false, analyzeRecording(line(50.0, 1, 0.01), listOf(stored)).hasAnything)
    }

    @Test fun `unknown runs become segments from 4 points and 150 m`() {
        // Four points 0.0005° apart span 3 × 55.6 m ≈ 167 m and form a segment. At 0.0004° they
        // span ≈ 133 m, which is too short. Three points at 0.002° span ≈ 444 m but are too few.
        assertEquals(1, analyzeRecording(line(51.0, 4, 0.0005), emptyList()).unknown.size) // ~167 m
        assertEquals(0, analyzeRecording(line(51.0, 4, 0.0004), emptyList()).unknown.size) // ~133 m
        assertEquals(0, analyzeRecording(line(51.0, 3, 0.002), emptyList()).unknown.size)  // 3 points
        // A known point splits two unknown runs.
        val stored = item(wp = line(50.0, 3, 0.001))
        // Four unknown points at 51°, one point on the stored item's first point at 50.0°, then
        // five unknown points at 52°. This yields two segments of 4 and 5 points, and one stored
        // point matched.
        val rec = line(51.0, 4, 0.0005) + line(50.0, 1, 0.0) + line(52.0, 5, 0.0005)
        val result = analyzeRecording(rec, listOf(stored))
        assertEquals(listOf(4, 5), result.unknown.map { it.waypoints.size })
        assertEquals(1, result.matched.single().matchedStoredCount)
    }
}

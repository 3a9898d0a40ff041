/*
 * Unit checks on readout and result logic: split times taken from a card's punches, a round trip
 * of the splits through serialize and parse, the OK or mispunch status of a course, parsing of
 * typed course codes, and routes read from an IOF 3.0 course file.
 */
package eu.belritec.sitraining

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The readout rules the readers, the offline module and the cloud screens rest on. */
class ReadoutRulesTest {
    /**
     * Times count from the first punch at 36 000 000 ms. The last punch, 200 s later, is the
     * finish, and the splits end there.
     */
    private val card = BtCard(8123456, 15, listOf(
        BtPunch(3, 0, 36_000_000), BtPunch(7, 31, 36_060_000), BtPunch(7, 32, 36_150_000), BtPunch(5, 0, 36_200_000)
    ))

    @Test fun splitsOfACardAddUpToItsTime() {
        // Each split holds the code, the time since the start and the leg time. For example, 32 at
        // 150 000 ms comes 90 000 ms after 31 at 60 000 ms.
        assertEquals(listOf(
            ReadoutSplit("31", 60_000, 60_000), ReadoutSplit("32", 150_000, 90_000), ReadoutSplit("FINISH", 200_000, 50_000)
        ), ReadoutLogic.splits(card))
        assertEquals(200, ReadoutLogic.durationSeconds(card))
        assertEquals(ReadoutLogic.splits(card), ReadoutLogic.parseSplits(ReadoutLogic.serializeSplits(ReadoutLogic.splits(card))))
        // A card without a finish has no splits.
        assertTrue(ReadoutLogic.splits(card.copy(punches = card.punches.dropLast(1))).isEmpty())
    }

    @Test fun statusIsOkOnlyWhenTheCourseIsPunchedInOrder() {
        // An extra punch (99) between two course controls is ignored. Punching 32 before 31 gives
        // a mispunch that names 32.
        assertEquals("OK", ResultLogic.status(listOf(31, 32), listOf(31, 99, 32)))
        assertEquals("MP: липсва КТ 32", ResultLogic.status(listOf(31, 32), listOf(32, 31)))
        // Commas, spaces and the en dash all separate codes here. A non-numeric code such as A
        // makes the whole result null.
        assertEquals(listOf(31, 32, 33, 34), ResultLogic.parseCourseCodes("31, 32–33 34"))
        assertNull(ResultLogic.parseCourseCodes("31, A"))
    }

    @Test fun iofCourseFileGivesItsRoutesWithGeometry() {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <CourseData xmlns="http://www.orienteering.org/datastandard/3.0"><RaceCourseData>
            <Control type="Start"><Id>S1</Id><MapPosition x="0" y="0"/></Control>
            <Control><Id>31</Id><MapPosition x="10" y="5"/></Control>
            <Control><Id>32</Id><MapPosition x="20" y="-5"/></Control>
            <Control type="Finish"><Id>F1</Id><MapPosition x="30" y="0"/></Control>
            <Course><Name>Къс</Name>
              <CourseControl type="Start"><Control>S1</Control></CourseControl>
              <CourseControl type="Control"><Control>31</Control></CourseControl>
              <CourseControl type="Control"><Control>32</Control></CourseControl>
              <CourseControl type="Finish"><Control>F1</Control></CourseControl>
            </Course></RaceCourseData></CourseData>"""
        // Only plain controls become codes. Start and finish stay as route points, with their
        // roles in course order.
        val route = IofCourseImport.parse(xml.toByteArray()).routes.single()
        assertEquals("Къс", route.name)
        assertEquals(listOf(31, 32), route.codes)
        assertEquals(listOf("Start", "Control", "Control", "Finish"), route.points.map { it.role })
    }
}

/*
 * Checks that PositionQueue persists to its file and keeps only the newest maxSize fixes. A new
 * queue opened on the same file must skip unreadable lines and trim to a smaller limit.
 */
package fi.obreza.koiratutka.yhteinen

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class PositionQueueTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun PositionQueue.ajat() = peek(10).map { it.timeMillis }

    @Test
    fun sailyyUudelleJonolleJaLeikataanYlarajalla() {
        val file = File(tmp.root, "jono.txt")
        val jono = PositionQueue(file, maxSize = 3)
        (1L..4L).forEach { jono.add(Fix(it, 60.0, 24.0)) }
        // Adding four fixes to a queue of three drops the oldest one, time 1.
        assertEquals(listOf(2L, 3L, 4L), jono.ajat())
        jono.removeFirst(1)
        assertEquals(listOf(3L, 4L), PositionQueue(file, maxSize = 3).ajat())
        // Rikkinäinen rivi ohitetaan, pienempi yläraja leikkaa vanhimmat.
        file.appendText("rikki\n")
        assertEquals(listOf(4L), PositionQueue(file, maxSize = 1).ajat())
    }
}

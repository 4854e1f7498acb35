/*
 * Keeps unsent fixes oldest-first in an in-memory deque mirrored to a text file with one fix per
 * line. Adding below the limit appends a single line. Dropping items rewrites the whole file
 * through a temporary file. Callers peek a batch, send it, then remove that many from the front.
 */
package fi.obreza.koiratutka.yhteinen

import java.io.File

/**
 * Paikallinen, pysyvä puskuri lähettämättömille sijaintipisteille.
 * Rivimuotoinen tekstitiedosto, ylärajalla poistetaan vanhimmat.
 */
class PositionQueue(
    private val file: File,
    private val maxSize: Int = 20_000,
) {
    private val items = ArrayDeque<Fix>()

    init {
        // Lines that Fix.fromLine turns into null are skipped. They stay in the file unless the
        // size limit forces a rewrite.
        if (file.exists()) file.forEachLine { line ->
            Fix.fromLine(line)?.let { items.addLast(it) }
        }
        if (items.size > maxSize) {
            repeat(items.size - maxSize) { items.removeFirst() }
            rewrite()
        }
    }

    @Synchronized
    fun add(fix: Fix) {
        items.addLast(fix)
        // At capacity, each add drops the oldest fix and rewrites the whole file.
        if (items.size > maxSize) {
            items.removeFirst()
            rewrite()
        } else {
            file.appendText(fix.toLine() + "\n")
        }
    }

    @Synchronized
    fun peek(max: Int): List<Fix> = items.take(max)

    @Synchronized
    fun removeFirst(count: Int) {
        if (count <= 0) return
        // A count larger than the queue clears it.
        repeat(minOf(count, items.size)) { items.removeFirst() }
        rewrite()
    }

    @Synchronized
    fun size(): Int = items.size

    private fun rewrite() {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(items.joinToString("") { it.toLine() + "\n" })
        // If the rename fails, the target is deleted and the rename is retried once.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}

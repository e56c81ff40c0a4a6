/*
 * Writes an animated GIF in order: start opens the file and writes the signature, each addFrame
 * quantizes one bitmap and appends its blocks, and finish writes the trailer and closes. Pixels
 * are reduced to 15-bit colour keys. The first frame after start also writes the screen descriptor
 * and, when a repeat count is set, the loop extension. The codes table is shared by all frames and
 * cleared for each LZW run.
 */
package com.solritec.smartnote.gif

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * GIF89a encoder of animated frames: each frame gets its own table of its 256 most frequent colours (5 bits a channel,
 * others take the nearest) and LZW-compressed pixels. The first frame sets the screen size.
 */
class AnimatedGifEncoder {
    private var out: OutputStream? = null
    private var repeat = -1
    private var delay = 0
    private var firstFrame = true
    private val codes = IntArray(1 shl 20)

    fun start(file: String): Boolean {
        out = BufferedOutputStream(FileOutputStream(file)).apply { write("GIF89a".toByteArray()) }
        firstFrame = true
        return true
    }

    /** 0 loops forever; -1 (the default) plays once. */
    fun setRepeat(iter: Int) {
        repeat = iter
    }

    /** Time each frame shows, in ms (kept in hundredths of a second). */
    fun setDelay(ms: Int) {
        // For example, 250 ms is stored as 25, and anything under 10 ms becomes 0.
        delay = ms / 10
    }

    fun addFrame(image: Bitmap): Boolean {
        // Returns false before start or after finish, when out is null.
        val out = out ?: return false
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h).also { image.getPixels(it, 0, w, 0, 0, w, h) }
        val counts = IntArray(1 shl 15)
        pixels.forEach { counts[key(it)]++ }
        val palette = (0 until (1 shl 15)).filter { counts[it] > 0 }.sortedByDescending { counts[it] }.take(256)
        val index = IntArray(1 shl 15) { -1 }
        palette.forEachIndexed { i, k -> index[k] = i }
        val indices = ByteArray(pixels.size) {
            val k = key(pixels[it])
            // A colour outside the palette gets the nearest entry by squared channel distance. The
            // result is cached in index, so each key is searched once per frame.
            if (index[k] < 0) index[k] = palette.indices.minByOrNull { i -> distance(palette[i], k) }!!
            index[k].toByte()
        }
        if (firstFrame) {
            // logical screen with no global colour table, then the loop count
            short(out, w); short(out, h); out.write(byteArrayOf(0, 0, 0))
            if (repeat >= 0) {
                out.write(byteArrayOf(0x21, 0xFF.toByte(), 11) + "NETSCAPE2.0".toByteArray() + byteArrayOf(3, 1))
                short(out, repeat); out.write(0)
            }
        }
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0)); short(out, delay); out.write(byteArrayOf(0, 0))
        // Image descriptor at 0,0 with this frame's size; 0x87 flags a local colour table of 256
        // entries.
        out.write(0x2C); short(out, 0); short(out, 0); short(out, w); short(out, h); out.write(0x87)
        for (i in 0 until 256) {
            val k = palette.getOrElse(i) { 0 }
            // Expands each 5-bit channel to 8 bits: 31 gives 255 and 16 gives 132.
            for (shift in intArrayOf(10, 5, 0)) (k shr shift and 31).let { out.write(it shl 3 or (it shr 2)) }
        }
        lzw(out, indices)
        firstFrame = false
        return true
    }

    fun finish(): Boolean {
        val out = out ?: return false
        out.write(0x3B)
        out.close()
        this.out = null
        return true
    }

    /**
     * Keeps the top 5 bits of red, green and blue, packed as 5-5-5. For example, 0xFFFF8000 gives
     * 31, 16 and 0, which is key 32256.
     */
    private fun key(argb: Int) = (argb shr 9 and 0x7C00) or (argb shr 6 and 0x3E0) or (argb shr 3 and 31)

    private fun distance(a: Int, b: Int) = intArrayOf(10, 5, 0).sumOf { ((a shr it and 31) - (b shr it and 31)).let { d -> d * d } }

    private fun short(out: OutputStream, v: Int) {
        out.write(v and 0xFF)
        out.write(v shr 8 and 0xFF)
    }

    /** Codes of 9 to 12 bits after 8-bit indices; the table starts again (clear code) when full. */
    private fun lzw(out: OutputStream, indices: ByteArray) {
        val data = ByteArrayOutputStream()
        // Codes start 9 bits wide: 256 is clear, 257 is end, and 258 is the first free code.
        var size = 9
        var next = 258
        var bits = 0
        var acc = 0
        fun emit(code: Int) {
            acc = acc or (code shl bits)
            bits += size
            while (bits >= 8) {
                data.write(acc and 0xFF)
                acc = acc ushr 8
                bits -= 8
            }
        }
        codes.fill(0)
        emit(256)
        var prefix = indices[0].toInt() and 0xFF
        for (i in 1 until indices.size) {
            val c = indices[i].toInt() and 0xFF
            // codes maps a prefix code and the next byte, as prefix shl 8 or c, to a known code. 0
            // means no entry, since assigned codes start at 258.
            val known = codes[prefix shl 8 or c]
            if (known != 0) {
                prefix = known
                continue
            }
            emit(prefix)
            // At 4096 the table is full, so a clear code is sent and the dictionary restarts at 9
            // bits.
            if (next == 4096) {
                emit(256)
                codes.fill(0)
                size = 9
                next = 258
            } else {
                if (next == 1 shl size) size++
                codes[prefix shl 8 or c] = next++
            }
            prefix = c
        }
        emit(prefix)
        if (next == 1 shl size && size < 12) size++
        emit(257)
        if (bits > 0) data.write(acc)
        val bytes = data.toByteArray()
        out.write(8)
        // Data goes out in sub-blocks of at most 255 bytes, so 600 bytes give 255, 255 and 90,
        // followed by a zero terminator.
        for (start in bytes.indices step 255) {
            out.write(minOf(255, bytes.size - start))
            out.write(bytes, start, minOf(255, bytes.size - start))
        }
        out.write(0)
    }
}

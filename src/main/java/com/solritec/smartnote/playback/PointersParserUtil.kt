/*
 * Turns an iink JIIX export into a flat list of PointerEvents ordered by stroke time. Each
 * stroke's parallel X, Y, T and F arrays become a DOWN, MOVE…, UP sequence. That sequence is
 * stored in a TreeMap under the stroke's parsed timestamp. The map is then appended to the
 * caller's list in ascending key order, so the output follows stroke start times rather than word
 * order.
 */
package com.solritec.smartnote.playback

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.myscript.iink.PointerEvent
import com.myscript.iink.PointerEventType
import com.solritec.smartnote.util.Utils
import java.util.TreeMap

object PointersParserUtil {
    private val TAG = "Play_Back"

    /**
     * Returns a fresh list that the two-argument parse fills.
     */
    fun parse(jsonStr: String): MutableList<PointerEvent> {
        val pointers: MutableList<PointerEvent> = mutableListOf()
        PointersParserUtil.parse(jsonStr, pointers)
        return pointers
    }

    /**
     * Appends to pointers without clearing it; a root that is not a JSON object adds nothing.
     */
    fun parse(jsonStr: String, pointers: MutableList<PointerEvent>) {
        // Strokes keyed by their timestamp, so they come out in drawing order
        val shapes = TreeMap<Long, MutableList<PointerEvent>>()
        var root: JsonElement = JsonParser().parse(jsonStr)
        if (root.isJsonObject) {
            // The root must carry a "words" array; any word without "strokes" is skipped below.
            val words = root.getAsJsonObject().get("words")
            val arrayWord = words.getAsJsonArray()
            for (i in 0..arrayWord.size() - 1) {
                val word = arrayWord.get(i)
                val strokes = word.getAsJsonObject().get("strokes")
                if (strokes != null) {
                    val arrayStroke = strokes.getAsJsonArray()
                    for (j in 0..arrayStroke.size() - 1) {
                        val shape: MutableList<PointerEvent> = mutableListOf()
                        // The four arrays are read at the same index k, so the point count is
                        // taken from X.
                        val xs = arrayStroke.get(j).getAsJsonObject().get("X").getAsJsonArray()
                        val ys = arrayStroke.get(j).getAsJsonObject().get("Y").getAsJsonArray()
                        val ts = arrayStroke.get(j).getAsJsonObject().get("T").getAsJsonArray()
                        val fs = arrayStroke.get(j).getAsJsonObject().get("F").getAsJsonArray()
                        val time = arrayStroke.get(j).getAsJsonObject().get("timestamp")
                        for (k in 0..xs!!.size() - 1) {
                            var pointer = PointerEvent()
                            pointer.x = xs.get(k).asFloat
                            pointer.y = ys.get(k).asFloat
                            pointer.t = ts.get(k).asLong
                            pointer.f = fs.get(k).asFloat
                            pointer.pointerId = -1
                            // The event type follows the point's position: a three-point stroke
                            // yields DOWN, MOVE, UP, and a two-point stroke yields DOWN, UP.
                            if (k == 0) {
                                pointer.eventType = PointerEventType.DOWN
                            } else if (k == xs.size() - 1) {
                                pointer.eventType = PointerEventType.UP
                            } else {
                                pointer.eventType = PointerEventType.MOVE
                            }
                            shape.add(pointer)
                        }
                        // A single-point stroke, such as a dot, also ends with an UP at that point.
                        if (shape.size == 1) shape.add(shape[0].run { PointerEvent(PointerEventType.UP, x, y, t, f, pointerType, pointerId) })
                        val timeLong = Utils.parseTimeToLong(time.asString)
                        // A stroke whose parsed timestamp equals an earlier one replaces it in the
                        // map.
                        shapes.put(timeLong, shape)
                    }
                }
            }
            // TreeMap keys iterate in ascending order, so an earlier stroke's events always come
            // before a later stroke's events.
            val iter = shapes.keys.iterator()
            while (iter.hasNext()) {
                val shape = shapes.get(iter.next())
                pointers.addAll(shape as MutableList<PointerEvent>)
            }
            Log.e(TAG, "parse end")
        }
    }
}

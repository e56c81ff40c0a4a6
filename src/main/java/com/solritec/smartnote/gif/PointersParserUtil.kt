/*
 * Converts a JIIX export into a flat list of iink pointer events for replay. Each stroke under
 * words[].strokes becomes a DOWN, zero or more MOVEs and an UP in view pixels. Each stroke is then
 * keyed in a TreeMap by its parsed timestamp. The map is flattened in ascending key order, so
 * strokes come out in writing order rather than word order. The one-argument overload wraps the
 * two-argument one, which appends to a caller's list.
 */
package com.solritec.smartnote.gif

import android.util.Log
import com.google.gson.JsonParser
import com.myscript.iink.PointerEvent
import com.myscript.iink.PointerEventType
import com.solritec.smartnote.util.ScaleUtils
import com.solritec.smartnote.util.Utils
import java.util.TreeMap

object PointersParserUtil {

    private const val TAG = "Gif"

    fun parse(jsonStr: String): List<PointerEvent> {
        return mutableListOf<PointerEvent>().apply { parse(jsonStr, this) }
    }

    fun parse(jsonStr: String, pointers: MutableList<PointerEvent>) {
        // Keys come from Utils.parseTimeToLong on each stroke's timestamp; two strokes with the
        // same key collide, and the later one replaces the earlier.
        val map = TreeMap<Long, MutableList<PointerEvent>>()
        var jsonElement = JsonParser().parse(jsonStr)
        // Non-object JSON adds nothing and leaves pointers untouched.
        if (jsonElement.isJsonObject) {
            val jsonArray = jsonElement.asJsonObject["words"].asJsonArray
            (0 until jsonArray.size()).forEach { index ->
                val jsonObject = jsonArray[index].asJsonObject
                val strokesJsonElement = jsonObject["strokes"]
                // Words without a strokes entry are skipped.
                if (strokesJsonElement != null) {
                    val strokesJsonArray = strokesJsonElement.asJsonArray
                    (0 until strokesJsonArray.size()).forEach { strokesIndex ->
                        val mutableList = mutableListOf<PointerEvent>()
                        val xJsonArray = strokesJsonArray[strokesIndex].asJsonObject["X"].asJsonArray
                        val yJsonArray = strokesJsonArray[strokesIndex].asJsonObject["Y"].asJsonArray
                        val tJsonArray = strokesJsonArray[strokesIndex].asJsonObject["T"].asJsonArray
                        val fJsonArray = strokesJsonArray[strokesIndex].asJsonObject["F"].asJsonArray
                        val timestamp = strokesJsonArray[strokesIndex].asJsonObject["timestamp"]

                        (0 until xJsonArray.size()).forEach {
                            val pointerEvent = PointerEvent()
                            // X and Y are scaled by the note factors and pixelScale to match the
                            // replay view; T and F are copied unchanged.
                            pointerEvent.x = xJsonArray[it].asFloat * ScaleUtils.noteXDpm * ScaleUtils.pixelScale
                            pointerEvent.y = yJsonArray[it].asFloat * ScaleUtils.noteYDpm * ScaleUtils.pixelScale
                            pointerEvent.t = tJsonArray[it].asLong
                            pointerEvent.f = fJsonArray[it].asFloat
                            pointerEvent.pointerId = -1
                            // The first point is DOWN, the last is UP, and the rest are MOVE. A
                            // single-point stroke gets DOWN here and an UP at the same point below.
                            if (it == 0) {
                                pointerEvent.eventType = PointerEventType.DOWN
                            } else if (it == xJsonArray.size() - 1) {
                                pointerEvent.eventType = PointerEventType.UP
                            } else {
                                pointerEvent.eventType = PointerEventType.MOVE
                            }
                            mutableList.add(pointerEvent)
                        }
                        // The added UP copies every field of the DOWN, including pointerType and
                        // pointerId.
                        if (mutableList.size == 1) mutableList += mutableList[0].run { PointerEvent(PointerEventType.UP, x, y, t, f, pointerType, pointerId) }
                        map[Utils.parseTimeToLong(timestamp.asString)] = mutableList
                    }
                }
            }
            // TreeMap iterates keys in ascending order, so the earliest stroke's events come first
            // in pointers.
            map.forEach { (_, strokeEvents) ->
                pointers.addAll(strokeEvents)
            }
            Log.e(TAG, "parse end")
        }
    }
}

/*
 * Holds the current pen thickness and color as process-wide mutable state, starting at "0.4" and
 * black, along with the palette of selectable colors.
 */
package com.solritec.smartnote.model

import com.solritec.smartnote.R

object StrokeStyle {

    /**
     * Thickness is stored as text, not as a number.
     */
    var thickness = "0.4"
    var color = Color.BLACK

    /**
     * Each color has a Chinese display name, a hex RGB string, and a drawable whose name repeats
     * that hex with an ff alpha prefix.
     */
    enum class Color(val rawName: String, val rawValue: String, val imageResource: Int) {
        DEEP_RED("深红色", "#ed5564", R.drawable.layerlist_color_ffed5564),
        LIGHT_PURPLE("浅紫色", "#ac92ed", R.drawable.layerlist_color_ffac92ed),
        SKY_BLUE("天蓝色", "#4b89de", R.drawable.layerlist_color_ff4b89de),
        LIGHT_GREEN("青色", "#4ebfe8", R.drawable.layerlist_color_ff4ebfe8),
        DEEP_GREEN("墨绿色", "#a1d367", R.drawable.layerlist_color_ffa1d367),
        LIGHT_RED("浅红色", "#fb6f53", R.drawable.layerlist_color_fffb6f53),
        YELLOW("黄色", "#ffca28", R.drawable.layerlist_color_ffffca28),
        GREEN("绿色", "#48cfad", R.drawable.layerlist_color_ff48cfad),
        BROWN("棕色", "#8c6450", R.drawable.layerlist_color_ff8c6450),
        BLACK("黑色", "#313638", R.drawable.layerlist_color_ff313638)
    }
}

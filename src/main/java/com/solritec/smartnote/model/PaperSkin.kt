/*
 * Lists the available paper backgrounds. Each has a display title, a bundled thumbnail and full
 * drawable, and remote URLs for a small and a full image. Reordering entries changes their
 * ordinals, which affects anything that stores a skin by position.
 */
package com.solritec.smartnote.model

import com.solritec.smartnote.R

enum class PaperSkin(
        val title: String,
        val thumbRes: Int,
        val imageRes: Int,
        val imageThumbUrl: String,
        val imageUrl: String
) {
    /**
     * Titles are user-facing Chinese strings, and each pair of remote URLs uses the same image
     * name, with and without a _small suffix.
     */
    Blank("空白纸", R.drawable.paper_blank_thumb, R.drawable.paper_blank,
            "https://notes.example/app/notebackgroundsmall/skin_benbai_small.png",
            "https://notes.example/app/notebackground/skin_benbai.png"),
    Linen("亚麻纸", R.drawable.paper_parchment_thumb, R.drawable.paper_parchment,
            "https://notes.example/app/notebackgroundsmall/skin_yama_small.png",
            "https://notes.example/app/notebackground/skin_yama.png"),
    Indigo("靛蓝纸", R.drawable.paper_indigo_thumb, R.drawable.paper_indigo,
            "https://notes.example/app/notebackgroundsmall/skin_dianlan_small.png",
            "https://notes.example/app/notebackground/skin_dianlan.png"),
    Dots("点阵纸", R.drawable.paper_dots_thumb, R.drawable.paper_dots,
            "https://notes.example/app/notebackgroundsmall/skin_dots_small.png",
            "https://notes.example/app/notebackground/skin_dots.png")
}

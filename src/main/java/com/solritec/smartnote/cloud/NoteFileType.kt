/*
 * Lists four note file kinds, each tied to a lowercase string key.
 */
package com.solritec.smartnote.cloud

enum class NoteFileType(val key: String) {
  Points("points"),
  OutlineDrawing("outlinedrawing"),
  DrawingGif("drawinggif"),
  DrawingVideo("drawingvideo")
}

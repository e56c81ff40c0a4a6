/*
 * Wraps a MyScript iink Editor and Renderer so that notepad pen input is written into a content
 * package and drawn on a render target that can be attached later. Callers open or create a
 * package file with openPackage, attach a target with updateTarget, and pass pen batches to
 * onPointerEvent, which turns pressure changes into pointer down, move and up calls. Render
 * invalidations go to whichever target is set at the time, and the editor's view size follows
 * renderTargetSize. closePackage saves before closing, closeNoSave does not, and both close
 * variants also release the editor and renderer.
 */
package com.solritec.smartnote.iink

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.myscript.iink.ContentPackage
import com.myscript.iink.ContentPart
import com.myscript.iink.Editor
import com.myscript.iink.IEditorListener2
import com.myscript.iink.IRenderTarget
import com.myscript.iink.MimeType
import com.myscript.iink.PointerType
import com.myscript.iink.Renderer
import com.solritec.smartnote.App
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.PressureThreshold
import com.solritec.smartnote.util.ScaleUtils
import io.solritec.notepad.NotePenPointer
import java.io.Closeable
import java.io.File
import java.util.EnumSet
import kotlin.properties.Delegates

class IInkHelper(context: Context) : Closeable, NotepadManager.Callback {
  /**
   * Implements every callback as a no-op, so subclasses override only the events they need.
   */
  open class SimpleEditorListener : IEditorListener2 {
    override fun contentChanged(editor: Editor?, blockIds: Array<out String>?) {}
    override fun selectionChanged(editor: Editor?, blockIds: Array<out String>?) {}
    override fun activeBlockChanged(editor: Editor?, blockId: String?) {}
    override fun onError(editor: Editor?, blockId: String?, message: String?) {}
    override fun partChanging(editor: Editor?, oldPart: ContentPart?, newPart: ContentPart?) {}
    override fun partChanged(editor: Editor?) {}
  }

  /**
   * Each assignment resizes the editor view through updateTargetSize; the initial (0, 0) does not
   * fire the observer.
   */
  private var renderTargetSize: Pair<Int, Int> by Delegates.observable(Pair(0, 0)) { _, _, _ -> updateTargetSize() }

  private val renderer: Renderer = App.engine.createRenderer(NotepadManager.widthDpi, NotepadManager.heightDpi, object : IRenderTarget {
    override fun invalidate(renderer: Renderer, layers: EnumSet<IRenderTarget.LayerType>) {
      // A whole-target invalidation becomes a region from (0, 0) spanning the current target size.
      invalidate(renderer, 0, 0, renderTargetSize.first, renderTargetSize.second, layers)
    }

    override fun invalidate(renderer: Renderer, x: Int, y: Int, width: Int, height: Int, layers: EnumSet<IRenderTarget.LayerType>) {
      // Requests are silently dropped while no target is attached.
      renderTarget?.invalidate(renderer, x, y, width, height, layers)
    }
  }).apply {
    viewScale = ScaleUtils.pixelScale
  }

  private val editor: Editor = App.engine.createEditor(renderer).configStyle()

  private var renderTarget: IRenderTarget? = null

  fun updateTarget(renderTarget: IRenderTarget?, rendTargetSize: Pair<Int, Int>?) {
    this.renderTarget = renderTarget
    // A null size keeps the previous size.
    rendTargetSize?.also { renderTargetSize = it }
    // Forces a full redraw of every layer onto the newly attached target.
    renderTarget?.invalidate(renderer, EnumSet.allOf(IRenderTarget.LayerType::class.java))
  }

  private var contentPackage: ContentPackage? = null

  /**
   * Removing the old listener before adding the new one keeps at most one listener registered
   * through this property.
   */
  var editorListener: SimpleEditorListener? by Delegates.observable(null, { _, old, new ->
    old?.also { editor.removeListener(it) }
    new?.also { editor.addListener(it) }
  })

  var packageCreateTime: Long? = null
    private set

  fun openPackage(file: File, createTime: Long = System.currentTimeMillis()) {
    if (file.exists()) {
      contentPackage = App.engine.openPackage(file)
      // An existing file reopens its first part; a new package gets a fresh text part.
      editor.part = contentPackage?.getPart(0)
    } else {
      contentPackage = App.engine.createPackage(file)
      editor.part = contentPackage?.createPart(IInkPartType.TEXT.rawValue)
    }
    packageCreateTime = createTime
    pressureThreshold = PreferenceUtils.prefSettings.pressureThreshold
  }

  fun closePackage() {
    packageCreateTime = null
    // The part is closed before the package is saved and closed, and the references are cleared so
    // repeated calls do nothing.
    if (editor.part != null && !editor.part.isClosed) editor.part.close().also { editor.part = null }
    if (contentPackage != null && !contentPackage!!.isClosed) contentPackage!!.run {
      save()
      close().also { contentPackage = null }
    }
  }

  fun flushPackage() {
    contentPackage?.save()
  }

  override fun close() {
    closePackage()
    editor.close()
    renderer.close()
  }

  fun closeNoSave() {
    closePackageNoSave()
    editor.close()
    renderer.close()
  }

  private fun closePackageNoSave() {
    packageCreateTime = null
    if (editor.part != null && !editor.part.isClosed) editor.part.close()
    if (contentPackage != null && !contentPackage!!.isClosed) contentPackage!!.run {
      // Closes without save(), so changes since the last flushPackage are not written.
      close()
    }
  }

  fun updateTargetSize() {
    editor.setViewSize(renderTargetSize.first, renderTargetSize.second)
  }

  // Pressure transitions between consecutive pointers map to pen down / move / up
  override fun onPointerEvent(pointers: Array<NotePenPointer>) {
    // A local copy carries the previous pointer through the batch and is written back afterwards,
    // so a stroke can span batches.
    var prePointer = prePointer
    pointers.forEach { pointer ->
      val x = pointer.x * ScaleUtils.pixelScale
      val y = pointer.y * ScaleUtils.pixelScale
      val pressure = pointer.p.toFloat()
      try {
        // Pressures 0, 5, 7, 0 give down, move, up; two zero-pressure pointers in a row give no
        // call.
        if (prePointer.p <= 0 && pointer.p > 0) {
          editor.pointerDown(x, y, pointer.t, pressure, PointerType.PEN, -1)
        } else if (prePointer.p > 0 && pointer.p > 0) {
          editor.pointerMove(x, y, pointer.t, pressure, PointerType.PEN, -1)
        } else if (prePointer.p > 0 && pointer.p <= 0) {
          editor.pointerUp(x, y, pointer.t, pressure, PointerType.PEN, -1)
        }
      } catch (e: Exception) {
        // Editor exceptions are logged and skipped so the remaining pointers are still processed.
        Log.d(TAG, "no trace pending")
      }
      prePointer = pointer
    }
    this.prePointer = prePointer
  }

  /**
   * Holds the last pointer handled, kept between onPointerEvent calls.
   */
  private var prePointer = NotePenPointer(0, 0, -1, 0)

  private var pressureThreshold = PressureThreshold.Middle

  fun saveThumbnail(thumbFile: File, background: Bitmap) = IInkUtils.saveThumbnail(thumbFile, renderer, background)

  fun export(type: MimeType): String {
    // Exports the root block, which covers the whole part, in the given MIME type.
    return editor.export_(editor.rootBlock, type)
  }

  fun setStrokeStyle(color: String, fontSize: String) {
    // Builds a style string, e.g. "red" and "2" give "color: red;-myscript-pen-width: 2"; fontSize
    // is used as the pen width.
    editor.setPenStyle("color: " + color + ";" + "-myscript-pen-width: " + fontSize)

  }

}

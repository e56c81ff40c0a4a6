/*
 * Encodes two frames of random colour noise with AnimatedGifEncoder into a temporary file, then
 * reads them back with the JDK's ImageIO GIF reader. Every decoded pixel must equal its source
 * pixel, every frame must carry the set delay, and the file must hold the looping application
 * block.
 */
package com.solritec.smartnote.gif

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Random
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnimatedGifEncoderTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun framesDecodeToTheirPixelsWithDelayAndEndlessLoop() {
        // These five colours are the only ones the frames use, and every decoded pixel must match
        // its source exactly.
        val colors = intArrayOf(Color.WHITE, Color.BLACK, 0xFF840000.toInt(), 0xFF0084FF.toInt(), 0xFF00FF00.toInt())
        // A fixed seed makes the noise, and so the file, the same on every run.
        val random = Random(1)
        // noise makes many LZW codes, so the code size grows to 12 bits and the table restarts
        val frames = List(2) { Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888) }
        frames.forEach { for (y in 0 until 150) for (x in 0 until 200) it.setPixel(x, y, colors[random.nextInt(colors.size)]) }
        val file = folder.newFile("a.gif")

        AnimatedGifEncoder().apply {
            start(file.path)
            // A repeat count of 0 is written into the NETSCAPE2.0 block checked below, meaning
            // loop forever.
            setRepeat(0)
            // The delay is given in milliseconds and stored in hundredths of a second, so 200 ms
            // is read back as 20.
            setDelay(200)
            frames.forEach { addFrame(it) }
            finish()
        }

        val bytes = file.readBytes()
        assertEquals("GIF89a", String(bytes, 0, 6))
        assertEquals("NETSCAPE2.0\u0003\u0001\u0000\u0000", String(bytes, 16, 15, Charsets.ISO_8859_1))
        val reader = ImageIO.getImageReadersByFormatName("gif").next().apply { input = ImageIO.createImageInputStream(file) }
        // Passing true lets the reader scan the whole file to count frames.
        assertEquals(2, reader.getNumImages(true))
        frames.forEachIndexed { i, frame ->
            val image = reader.read(i)
            for (y in 0 until 150) for (x in 0 until 200) assertEquals(frame.getPixel(x, y), image.getRGB(x, y))
            val control = (reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode)
                .getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode
            assertEquals("20", control.getAttribute("delayTime"))
        }
    }
}

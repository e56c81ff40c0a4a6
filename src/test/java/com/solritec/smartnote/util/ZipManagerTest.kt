/*
 * Checks ZipManager.unzip on an archive the test writes itself. days/1/2.pts has no folder entries
 * above it, so its folders must be made when the file is written. Each file's text is its own
 * entry name.
 */
package com.solritec.smartnote.util

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun filesLandInTheirFoldersUnderTheTarget() {
        // Folder entries for notes/ and logs/, none for days/1/; each file holds its own name.
        val entries = listOf("notes/", "notes/1.pts", "logs/", "logs/a.txt", "days/1/2.pts", "top.txt")
        val zip = folder.newFile("a.zip").apply {
            ZipOutputStream(outputStream()).use { out ->
                entries.forEach { out.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) out.write(it.toByteArray()) }
            }
        }
        val target = File(folder.root, "out")

        ZipManager.unzip(zip.path, target.path)

        val files = entries.filterNot { it.endsWith("/") }
        // A file missing from the target maps to null, so the list of names and the list of
        // contents then differ.
        assertEquals(files, files.map { File(target, it).takeIf(File::isFile)?.readText() })
    }
}

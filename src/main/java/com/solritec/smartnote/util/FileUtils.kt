/*
 * File helpers that resolve a name inside a directory, creating the directory when needed, and
 * copy one file to another path, reporting success as a Boolean.
 */
package com.solritec.smartnote.util

import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * 创建文件，如果父目录不存在则创建父目录并继续操作，否则返回null
 */
fun String.withinDir(dir: File): File? {
    // Only the directory is created, not the file. A false return from mkdirs() becomes null.
    return when {
        dir.exists() -> File(dir, this)
        dir.mkdirs() -> File(dir, this)
        else -> null
    }
}

/**
 * 复制文件
 */
fun copyFile(oldPathName: String, newPathName: String): Boolean {
    var fis: FileInputStream? = null
    var fos: FileOutputStream? = null
    try {
        //1.检查
        val oldFile = File(oldPathName)
        if (!oldFile.exists() || !oldFile.isFile || !oldFile.canRead()) {
            return false
        }
        //2.复制
        fis = FileInputStream(oldPathName)
        // Creates or truncates the target, so an existing file at newPathName is overwritten.
        fos = FileOutputStream(newPathName)
        var readLength = 0
        val buffer = ByteArray(1024)
        // Copies in chunks of up to 1024 bytes until read() returns -1 at the end of the stream.
        do {
            readLength = fis.read(buffer)
            if (readLength == -1) {
                fos.flush()
                break
            }
            fos.write(buffer, 0, readLength)
        } while (true)
        return true
    } catch (e: Exception) {
        Log.e("FileUtils", "copyFile() failed.", e)
        return false
    } finally {
        // Close errors are swallowed, so they cannot replace the value already chosen by try or
        // catch.
        fis?.let {
            try {
                it.close()
            } catch (ioe: IOException) {
            }
        }
        fos?.let {
            try {
                it.close()
            } catch (ioe: IOException) {
            }
        }
    }
}

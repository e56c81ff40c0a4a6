/*
 * Serves app files as content URIs through a FileProvider tied to one fixed authority.
 */
package com.solritec.smartnote.provider

import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.File

/**
 * com.solritec.smartnote.provider.ImageProvider
 */
private const val AUTHORITY = "com.solritec.smartnote.image"

class ImageProvider : FileProvider()

fun Context.getUriForFile(file: File): Uri {
    /**
     * FileProvider throws IllegalArgumentException for files outside its configured paths.
     */
    return FileProvider.getUriForFile(this, AUTHORITY, file)
}

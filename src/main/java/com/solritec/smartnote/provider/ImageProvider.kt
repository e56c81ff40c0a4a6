package com.solritec.smartnote.provider

import android.support.v4.content.FileProvider

/**
 * Empty subclass of FileProvider; all URI behaviour comes from the support library.
 */
class ImageProvider : FileProvider()

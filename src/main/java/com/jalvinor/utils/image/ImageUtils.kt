package com.jalvinor.utils.image

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {
    /** Writes bitmap as a JPEG named fileName in the cache directory, replacing an older one; null if it can't. */
    fun saveImageToFile(context: Context, bitmap: Bitmap, fileName: String): File? {
        val file = File(context.cacheDir, fileName)
        return try {
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            if (written) file else null
        } catch (e: IOException) {
            null
        }
    }
}

package com.renrerio.skills.ui.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    /**
     * The picture at uri, scaled down by powers of two until its longer side is at most maxSize.
     */
    fun getThumbnail(ctx: Context?, uri: Uri, maxSize: Int): Bitmap? {
        val resolver = ctx!!.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the size is read here; the stream is spent, so the picture is opened again for the
        // real decode.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        // For 4000x3000 and maxSize 1024: 4000, 2000, then 1000 fits, so sampleSize is 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSize) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    /**
     * Writes the picture as a JPEG into a new file in the cache folder; the caller deletes it.
     */
    fun saveProfilePictureTemp(ctx: Context?, picture: Bitmap): File {
        // ctx must not be null; a unique name is made on each call, so files never overwrite each
        // other.
        val file = File.createTempFile("userpic", ".jpg", ctx!!.cacheDir)
        FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }
}

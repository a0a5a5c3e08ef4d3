package com.velrotor.reader.view.images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileDescriptor

object BitmapHelper {

    /** Decodes the image scaled down by a power of two to no less than the requested size. */
    fun decodeSampledBitmap(fd: FileDescriptor, reqWidth: Int, reqHeight: Int): Bitmap? {
        // The first pass reads only the size. decodeFileDescriptor leaves the descriptor's
        // position unchanged, so the same descriptor can be decoded again.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFileDescriptor(fd, null, options)
        var sampleSize = 1
        // A 4000x3000 image asked for at 1000x700 gives 4, which decodes to 1000x750. Unreadable
        // bounds report -1, which leaves the size at 1.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        options.inSampleSize = sampleSize
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFileDescriptor(fd, null, options)
    }
}

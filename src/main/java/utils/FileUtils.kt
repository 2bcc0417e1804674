package utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object FileUtils {

    /**
     * Decodes a picked image, scales it down so that its longer side is at most [maxSide] pixels,
     * and saves it as a JPEG file in [directory]. Returns the file's path, or null when the stream
     * holds no image.
     */
    fun saveInputStreamToFile(input: InputStream, directory: File, maxSide: Int): String? {
        val bitmap = input.use { BitmapFactory.decodeStream(it) } ?: return null
        val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
        val scaled = if (scale < 1) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        directory.mkdirs()
        val file = File.createTempFile("image_", ".jpg", directory)
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }
}

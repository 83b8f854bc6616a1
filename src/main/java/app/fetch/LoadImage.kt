package app.fetch

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import network.Net

/**
 * Fetches the URL and decodes the response body into a Bitmap.
 */
class LoadImage(val url: String?) {

    suspend fun run ( ) : Bitmap {


        // A null url becomes the string "null" through toString.
        val connection = Net.openConnection(url.toString())
        val bitmap = try {
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }

        return Net.toBitmap(bitmap)

    }
}

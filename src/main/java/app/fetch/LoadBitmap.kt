/*
 * Fetches the image at url through Net.decodeBitmap, then Net.toBitmap, returning a non-null
 * Bitmap.
 */
package app.fetch

import android.graphics.Bitmap

import network.Net

class LoadBitmap(val url: String?) {

    suspend fun run ( ) : Bitmap {


        val bitmap = Net.decodeBitmap(url.toString())

        return Net.toBitmap(bitmap)

    }
}

/*
 * Prepends the bungie.net host to path and returns Net.decodeBitmap's nullable result.
 */
package app.fetch

import android.graphics.Bitmap

import network.Net

class LoadBungieBitmap(val path: String) {
    suspend fun run ( ) : Bitmap? {

        val url = "https://www.bungie.net"+path

        return Net.decodeBitmap(url)

    }
}

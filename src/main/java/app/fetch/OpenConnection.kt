/*
 * Opens a connected GET HttpURLConnection to url with fixed timeouts and hands it back open for
 * the caller to read.
 */
package app.fetch

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

class OpenConnection(
    val url: String
) {
    suspend fun run( ) : HttpURLConnection {

        val connection = URL(url).openConnection() as HttpURLConnection

        connection.apply {
            requestMethod = "GET"
            // Timeouts are in milliseconds: 10 s to connect, 30 s per read.
            connectTimeout = 10000
            readTimeout = 30000
        }

        // Only URLs starting with this prefix get the API key header.
        if(url.startsWith("https://api.service.example")) {
            connection.apply {
                setRequestProperty("X-Api-Key", "YOUR_API_KEY")
            }
        }

        connection.connect()

        // Reading responseCode sends the request and blocks until the status line arrives.
        Log.d("Fetch", "Status code: ${connection.responseCode}")

        Log.d("Fetch", "Returning connection...")


        return connection


    }
}

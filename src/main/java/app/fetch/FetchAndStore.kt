/*
 * Runs Net.fetchAndStore for the launcher activity and logs any Exception under tag "Data" instead
 * of rethrowing it.
 */
package app.fetch

import android.util.Log

import braytech.org.twa.LauncherActivity

import network.Net

class FetchAndStore(
    val activity: LauncherActivity
) {
    suspend fun run (
    ) {


        try {

            Net.fetchAndStore(
                activity = activity
            )

        } catch (e: Exception) {

            Log.e("Data", "Failed to fetch and store", e)

        }


    }
}

/*
 * Reports whether the active network is connected, and answers false when the connectivity service
 * or the active network is missing.
 */
package utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkHelper(private val context: Context) {

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}

// Stand-in for the background-service plugin's service, which no registry serves here: its Dart side is a list of the data it was handed.
package id.flutter.flutter_background_service

import android.app.Service
import android.content.Intent
import org.json.JSONObject

class BackgroundService : Service() {
    val dartSide = ArrayList<JSONObject>()

    override fun onBind(intent: Intent?) = null

    companion object {
        @JvmStatic
        fun a(service: BackgroundService, data: JSONObject) {
            service.dartSide += data
        }
    }
}

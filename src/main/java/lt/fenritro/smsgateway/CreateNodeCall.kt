/*
 * Registers an SMS node with the api, naming it "Android" followed by this device's model.
 */
package lt.fenritro.smsgateway

import android.os.Build
import org.json.JSONObject

internal class CreateNodeCall(private val activity: MainActivity) {
    suspend fun invoke(): JSONObject = activity.api.createSmsNode("Android ${Build.MODEL}")
}

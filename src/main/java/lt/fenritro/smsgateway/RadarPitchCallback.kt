/*
 * Takes a radar entry's "id" and asks the activity to generate its pitch; a missing id passes 0.
 */
package lt.fenritro.smsgateway

import org.json.JSONObject

internal class RadarPitchCallback(private val activity: MainActivity) : Function1<JSONObject, Unit> {
    override fun invoke(it: JSONObject) {
        activity.generatePitch(it.optInt("id"))
    }
}

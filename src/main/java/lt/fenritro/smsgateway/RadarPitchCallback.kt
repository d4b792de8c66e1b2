package lt.fenritro.smsgateway

import org.json.JSONObject

internal class RadarPitchCallback(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(post: JSONObject) {
        // A missing or non-numeric id becomes 0 and is still passed on.
        activity.generatePitch(post.optInt("id"))
    }
}

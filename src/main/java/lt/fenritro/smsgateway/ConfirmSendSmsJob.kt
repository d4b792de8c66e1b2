package lt.fenritro.smsgateway

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfirmSendSmsJob(
    private val activity: MainActivity,
    private val leadId: Int,
    private val phone: String
) {
    suspend fun run() {
        try {
            // Only the network call runs on Dispatchers.IO; the toasts below stay on the caller's
            // context.
            val result = withContext(Dispatchers.IO) { SendSmsCall(activity, leadId, phone).invoke() }
            // A missing success counts as failure, and a missing error shows an empty toast.
            activity.toast(if (result.optBoolean("success")) "SMS eilėje" else result.optString("error"))
            activity.loadStats()
        } catch (e: CancellationException) {
            throw e // the screen was closed; nothing to show
        } catch (e: Exception) {
            // Any failure lands here, and stats are then not reloaded.
            activity.toast(e.message)
        }
    }
}

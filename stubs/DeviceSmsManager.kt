// Stand-in for the phone's SMS service, which Robolectric's host lacks: the device answers that it
// sends no SMS over IMS, so SmsManager.divideMessage splits text as a GSM phone does.
package stubs

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class DeviceSmsManager : ShadowSmsManager() {
    @Implementation
    protected fun isImsSmsSupported() = false

    @Implementation
    protected fun getSubscriptionId() = SmsManager.getDefaultSmsSubscriptionId()
}

/*
 * Redirection hook for outgoing calls: when blockOut is set in CallPrefs it logs the dialled
 * number as out and cancels the call; otherwise the call goes ahead unchanged.
 */
package dz.ghiyab.sms;

import android.content.SharedPreferences;
import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

/**
 * حظر المكالمات الصادرة عند تفعيل الخيار blockOut.
 */
public class CallOutBlockService extends CallRedirectionService {

    @Override
    public void onPlaceCall(Uri handle, PhoneAccountHandle account, boolean allowInteractive) {
        SharedPreferences p = CallPrefs.prefs(this);
        if (p.getBoolean("blockOut", false)) {
            String n = handle == null ? "" : handle.getSchemeSpecificPart();
            CallPrefs.log(this, "out", n);
            ApiHelper.cancelCall(this);
        } else {
            ApiHelper.placeUnmodified(this);
        }
    }
}

/*
 * Screens each call and rejects incoming ones when the shared blockIn flag is set, logging them
 * through CallPrefs and then trying an automatic SMS reply. Every other call gets an empty,
 * permissive response. The flags and the reply date for each number sit in the same CallPrefs
 * store.
 */
package dz.ghiyab.sms;

import android.content.SharedPreferences;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.SmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * خدمة حظر المكالمات الواردة، مع رد آلي اختياري برسالة SMS.
 */
public class CallBlockService extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details callDetails) {
        SharedPreferences p = CallPrefs.prefs(this);
        if (callDetails.getCallDirection() == Call.Details.DIRECTION_INCOMING && p.getBoolean("blockIn", false)) {
            Uri h = callDetails.getHandle();
            String n = h != null ? h.getSchemeSpecificPart() : "";
            // Rejected calls skip the notification but still appear in the call log.
            ApiHelper.respond(this, callDetails, ApiHelper.newResponseBuilder()
                    .setDisallowCall(true).setRejectCall(true)
                    .setSkipNotification(true).setSkipCallLog(false).build());
            CallPrefs.log(this, "in", n);
            autoReply(p, n);
        } else {
            ApiHelper.respond(this, callDetails, ApiHelper.newResponseBuilder().build());
        }
    }

    // الرد الآلي: مرة واحدة في اليوم لكل رقم
    private void autoReply(SharedPreferences p, String n) {
        try {
            if (!p.getBoolean("autoReply", false) || n == null) return;
            // Only the digits of the handle count, so differently formatted forms of one number
            // share the r_ key. A handle with 8 or fewer digits gets no reply.
            String digits = n.replaceAll("\\D", "");
            if (digits.length() < 9) return; // تجاهل الأرقام القصيرة
            String txt = p.getString("replyText", "");
            if (txt.isEmpty()) return;
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            String key = "r_" + digits;
            if (day.equals(p.getString(key, ""))) return; // رُد عليه اليوم
            // The day is stored before sending, so a send that throws is not tried again for that
            // number until the date changes.
            p.edit().putString(key, day).apply();
            SmsManager sm = SmsManager.getDefault();
            sm.sendMultipartTextMessage(n, null, sm.divideMessage(txt), null, null);
            CallPrefs.log(this, "reply", n);
        } catch (Exception ignored) {}
    }
}

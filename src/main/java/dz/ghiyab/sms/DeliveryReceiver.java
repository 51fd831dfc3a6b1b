/*
 * Turns an SMS delivery report into ok or fail and saves it with a timestamp in a JSON map keyed
 * by the ref extra. A new result replaces any earlier state for that ref.
 */
package dz.ghiyab.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsMessage;

import org.json.JSONObject;

/** يستقبل إيصال تسليم SMS ويخزّن الحالة لكل مرجع. */
public class DeliveryReceiver extends BroadcastReceiver {
	static final String PREFS = "hodouri_dlr";

	@Override
	public void onReceive(Context context, Intent intent) {
		String ref = intent.getStringExtra("ref");
		if (ref == null) return;
		int st = -1;
		try {
			byte[] pdu = intent.getByteArrayExtra("pdu");
			String fmt = intent.getStringExtra("format");
			if (pdu != null) {
				SmsMessage m = SmsMessage.createFromPdu(pdu, fmt);
				if (m != null) st = m.getStatus();
			}
		} catch (Exception e) {
			st = -1;
		}
		String status;
		// When no status could be read, the broadcast result code decides. Otherwise a status of 0
		// is below STATUS_PENDING (32) and counts as ok, and 64 or higher counts as fail. Values
		// in between are pending and leave the stored state untouched.
		if (st == -1) status = (getResultCode() == android.app.Activity.RESULT_OK) ? "ok" : "unknown";
		else if (st < android.provider.Telephony.Sms.STATUS_PENDING) status = "ok";
		else if (st >= android.provider.Telephony.Sms.STATUS_FAILED) status = "fail";
		else return; // pending — ما تتبدلش
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			JSONObject all = new JSONObject(prefs.getString("d", "{}"));
			JSONObject o = new JSONObject();
			o.put("s", status).put("t", System.currentTimeMillis());
			all.put(ref, o);
			prefs.edit().putString("d", all.toString()).apply();
		} catch (Exception ignored) {}
	}
}

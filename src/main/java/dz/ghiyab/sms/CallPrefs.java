/*
 * Gives every call service the same private preferences file and keeps a JSON log of blocked calls
 * there, newest entry first.
 */
package dz.ghiyab.sms;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** مخزن مشترك للإعدادات وسجلّ المكالمات المحجوبة (آخر 50 إدخالاً). */
public final class CallPrefs {
	private CallPrefs() {}

	static final String NAME = "hodouri_calls";

	static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	static void log(Context c, String type, String number) {
		try {
			SharedPreferences p = prefs(c);
			JSONArray old = new JSONArray(p.getString("log", "[]"));
			JSONObject o = new JSONObject();
			o.put("t", System.currentTimeMillis()).put("type", type).put("n", number == null ? "" : number);
			JSONArray arr = new JSONArray();
			arr.put(o);
			// The new entry goes first and at most 49 older ones follow, so a log of 50 stays at
			// 50 and its oldest entry is dropped. Any parse or write error silently loses the
			// entry.
			for (int i = 0; i < old.length() && i < 49; i++) arr.put(old.get(i));
			p.edit().putString("log", arr.toString()).apply();
		} catch (Exception ignored) {}
	}
}

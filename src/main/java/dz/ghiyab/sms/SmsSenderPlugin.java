/*
 * Exposes native Android features to the web layer as a Capacitor plugin: sending SMS with
 * per-part send confirmation and optional delivery reports, listing SIM subscriptions, printing
 * the WebView, saving and sharing files, device ID, keeping the screen on, call-blocking roles and
 * settings, and USSD balance queries. Each public method reads its options from the PluginCall and
 * resolves or rejects it exactly once. Permission-gated methods first check an alias, and if it is
 * not granted they defer to a named callback that reruns the work. The async paths (SMS send and
 * USSD) share a one-element flag between the result callbacks and a main-thread timeout, so
 * whichever finishes first settles the call and the others return.
 */
package dz.ghiyab.sms;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.TelephonyManager.UssdResponseCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The aliases declared here ("sms", "phone", "call") are the names that getPermissionState and
 * requestPermissionForAlias use below, so renaming one means changing it in both places.
 */
@CapacitorPlugin(
    name = "SmsSender",
    permissions = {
        @Permission(alias = "sms", strings = { Manifest.permission.SEND_SMS }),
        @Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_STATE }),
        @Permission(alias = "call", strings = { Manifest.permission.CALL_PHONE })
    }
)
public class SmsSenderPlugin extends Plugin {

    // Both the per-part sent PendingIntents and the receiver's IntentFilter in doSend use this
    // action, so the two must stay identical or no send confirmation arrives.
    private static final String ACTION_SENT = "dz.ghiyab.sms.SENT";
    // After 60 s without a result for every part, doSend resolves with unconfirmed:true rather
    // than rejecting.
    private static final long TIMEOUT_MS = 60000;
    // Source of the random base for PendingIntent request codes in doSend, so codes from separate
    // sends are unlikely to collide.
    private final Random random = new Random();

    // فحص السلامة في الخلفية عند تحميل الإضافة. إذا لم تكن النسخة أصلية تُستبدل الواجهة
    // بصفحة HTML محلية (بلا JavaScript)، وعند فشل ذلك تُغلق المهمة.
    @Override
    public void load() {
        // Guard.ok runs on a background thread. Only a false result leads to changes, and those
        // are posted to the UI thread because the WebView must be touched there.
        new Thread(() -> {
            if (Guard.ok(getContext())) return;
            final android.app.Activity a = getActivity();
            if (a == null) return;
            a.runOnUiThread(() -> {
                try {
                    WebView wv = getBridge().getWebView();
                    wv.stopLoading();
                    // JavaScript is switched off before the static page loads, so no app script
                    // keeps running behind the notice.
                    wv.getSettings().setJavaScriptEnabled(false);
                    String html = "<html dir='rtl'><body style='font-family:sans-serif;background:#0f6b4f;color:#fff;"
                        + "display:flex;align-items:center;justify-content:center;height:100vh;margin:0;text-align:center'>"
                        + "<div style='padding:24px'><h2>نسخة غير أصلية</h2>"
                        + "<p>هذه النسخة من تطبيق حضوري معدّلة أو غير موقّعة من ExampleSoft.</p>"
                        + "<p>حمّل النسخة الأصلية من www.vendor.example<br>واتساب: 0000 00 00 00</p></div></body></html>";
                    // With a null base URL the inline HTML is loaded as UTF-8, which the Arabic
                    // text requires.
                    wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                } catch (Exception e) {
                    // If the WebView cannot be replaced, the whole task is closed so the regular
                    // interface is not left in use.
                    a.finishAndRemoveTask();
                }
            });
        }).start();
    }

    // When the permission is missing, Capacitor keeps the call and later invokes the method whose
    // name is passed as a string. That string must match smsPermCallback exactly.
    @PluginMethod
    public void send(PluginCall call) {
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            requestPermissionForAlias("sms", call, "smsPermCallback");
            return;
        }
        doSend(call);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void smsPermCallback(PluginCall call) {
        // A single recheck after the dialog: a denial rejects instead of asking again.
        if (getPermissionState("sms") == PermissionState.GRANTED) doSend(call);
        else call.reject("لم يُسمح للتطبيق بإرسال الرسائل. فعّل إذن «الرسائل» من إعدادات التطبيق في أندرويد.");
    }

    // جلب الشرائح (للشرائح المزدوجة). يحتاج READ_PHONE_STATE
    @PluginMethod
    public void getSims(PluginCall call) {
        // Same deferred-permission pattern as send, with the "phone" alias and phonePermCallback.
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            requestPermissionForAlias("phone", call, "phonePermCallback");
            return;
        }
        doGetSims(call);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void phonePermCallback(PluginCall call) {
        if (getPermissionState("phone") == PermissionState.GRANTED) doGetSims(call);
        else call.reject("لم يُسمح للتطبيق بمعرفة الشرائح. فعّل إذن «الهاتف» من إعدادات التطبيق في أندرويد.");
    }

    // Builds one object per active subscription (id, slot, carrier, name, isDefault) plus
    // defaultSms. Below API 24 defId stays -1, so no SIM is flagged default. A null list yields an
    // empty array, not a rejection.
    private void doGetSims(PluginCall call) {
        JSArray sims = new JSArray();
        int defId = -1;
        try {
            SubscriptionManager sm = (SubscriptionManager) getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                defId = SubscriptionManager.getDefaultSmsSubscriptionId();
            }
            List<SubscriptionInfo> list = (sm != null) ? sm.getActiveSubscriptionInfoList() : null;
            if (list != null) {
                for (SubscriptionInfo s : list) {
                    JSObject o = new JSObject();
                    o.put("id", s.getSubscriptionId());
                    o.put("slot", s.getSimSlotIndex());
                    o.put("carrier", s.getCarrierName() != null ? s.getCarrierName().toString() : "");
                    o.put("name", s.getDisplayName() != null ? s.getDisplayName().toString() : "");
                    // Example: default SMS subscription 2 with SIMs of id 1 and 2 gives isDefault
                    // false and true.
                    o.put("isDefault", s.getSubscriptionId() == defId);
                    sims.put(o);
                }
            }
        } catch (SecurityException se) {
            // Reading the list can still throw SecurityException if the permission is revoked
            // after the check, so this gets its own message.
            call.reject("لا يوجد إذن لقراءة الشرائح");
            return;
        } catch (Exception e) {
            call.reject("تعذّرت قراءة الشرائح: " + e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("sims", sims);
        ret.put("defaultSms", defId);
        call.resolve(ret);
    }

    // طباعة/حفظ PDF لمحتوى WebView الحالي
    @PluginMethod
    public void print(PluginCall call) {
        // Defaults are the job name "ghiyab" and landscape A4. The same name is used as the print
        // job name and as the document name.
        String name = call.getString("name", "ghiyab");
        boolean landscape = call.getBoolean("landscape", true);
        final android.app.Activity act = getActivity();
        if (act == null) {
            call.reject("لا توجد واجهة");
            return;
        }
        // Creating the print adapter and calling PrintManager must happen on the UI thread because
        // they touch the WebView.
        act.runOnUiThread(() -> {
            try {
                WebView wv = getBridge().getWebView();
                PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(name);
                android.print.PrintAttributes.MediaSize ms = landscape
                    ? android.print.PrintAttributes.MediaSize.ISO_A4.asLandscape()
                    : android.print.PrintAttributes.MediaSize.ISO_A4;
                android.print.PrintAttributes attrs = new android.print.PrintAttributes.Builder()
                    .setMediaSize(ms)
                    .build();
                pm.print(name, adapter, attrs);
                // The call resolves once the system print flow has started, not when printing or
                // PDF saving finishes.
                call.resolve();
            } catch (Exception e) {
                call.reject("تعذّرت الطباعة: " + e.getMessage());
            }
        });
    }

    // حفظ ملف (base64) في مجلد التنزيلات (Android 10+: MediaStore / أقدم: مجلد التطبيق الخارجي)
    @PluginMethod
    public void saveFile(PluginCall call) {
        String name = call.getString("name", "ghiyab.bin");
        String b64 = call.getString("base64", "");
        String mime = call.getString("mime", "application/octet-stream");
        // overwrite:true يستبدل الملف الموجود (نفس الاسم) بدل إضافة (1)
        boolean overwrite = Boolean.TRUE.equals(call.getBoolean("overwrite", false));
        try {
            // Malformed base64 throws IllegalArgumentException, which the outer catch turns into a
            // rejection. An empty string writes an empty file.
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            String path = null;
            // From API 29 the file goes into the shared Downloads collection under
            // Download/Hodouri via MediaStore. Older versions use the app's own external files
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = getContext().getContentResolver();
                // كتابة فوق ملف موجود بنفس الاسم عند طلب overwrite
                if (overwrite) {
                    try {
                        Uri existing = null;
                        // Only the first row matching both the display name and the Hodouri
                        // relative path is reused.
                        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID},
                                MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?",
                                new String[]{name, Environment.DIRECTORY_DOWNLOADS + "/Hodouri/"}, null)) {
                            if (c != null && c.moveToFirst()) existing = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
                        }
                        // Any failure during lookup or overwrite is swallowed by the inner catch,
                        // and execution falls through to inserting a new entry.
                        if (existing != null) {
                            // Mode "wt" truncates, so a shorter new file leaves none of the old
                            // bytes behind.
                            try (java.io.OutputStream os = cr.openOutputStream(existing, "wt")) {
                                os.write(data);
                                JSObject ok = new JSObject(); ok.put("path", "Download/Hodouri/" + name);
                                call.resolve(ok);
                                return;
                            }
                        }
                    } catch (Exception ignored) { /* أكمل بالإدراج كملف جديد */ }
                }
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Hodouri");
                // A null Uri means the provider refused the insert. Throwing here sends it to the
                // shared rejection path.
                Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("تعذّر إنشاء الملف");
                try (java.io.OutputStream os = cr.openOutputStream(uri)) {
                    os.write(data);
                }
                // The store may add a numbered suffix when the name is taken; return the name it kept.
                String saved = name;
                try (Cursor c = cr.query(uri, new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst() && c.getString(0) != null) saved = c.getString(0);
                }
                path = "Download/Hodouri/" + saved;
            } else {
                // The returned path is absolute on this branch, but relative to storage
                // ("Download/Hodouri/...") on the MediaStore branch.
                java.io.File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // fileInside rejects names such as "../x" that would resolve outside the target
                // folder.
                java.io.File f = fileInside(dir, name);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                    fos.write(data);
                }
                path = f.getAbsolutePath();
            }
            JSObject ret = new JSObject();
            ret.put("path", path);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("تعذّر حفظ الملف: " + e.getMessage());
        }
    }

    // مشاركة ملف عبر واجهة المشاركة في أندرويد
    @PluginMethod
    public void shareFile(PluginCall call) {
        String name = call.getString("name", "ghiyab.json");
        String b64 = call.getString("base64", "");
        String mime = call.getString("mime", "application/octet-stream");
        final android.app.Activity act = getActivity();
        try {
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            // ملف مؤقت في cacheDir يُشارك عبر FileProvider
            java.io.File f = fileInside(getContext().getCacheDir(), name);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(data); }
            android.net.Uri uri;
            try {
                // The authority is package name plus ".fileprovider" and must match the provider
                // declared in the manifest. An uncovered path throws IllegalArgumentException,
                // which leads to the fallback.
                uri = androidx.core.content.FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
            } catch (IllegalArgumentException e) {
                // مسار cache غير مغطّى في إعداد FileProvider ← انسخه لـ external
                java.io.File f2 = fileInside(getContext().getExternalFilesDir(null), name);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f2)) { fos.write(data); }
                uri = androidx.core.content.FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f2);
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, name);
            // The read grant is set on the chooser as well, so the app picked from the chooser can
            // open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "مشاركة الملف");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("تعذّرت المشاركة: " + e.getMessage());
        }
    }

    // معرّف الجهاز (ANDROID_ID) وطرازه. لا يحتاج إذناً
    @PluginMethod
    public void getDeviceId(PluginCall call) {
        String id = null;
        try {
            id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) { id = null; }
        JSObject ret = new JSObject();
        ret.put("id", id == null ? "" : id);
        // model is manufacturer and model joined by one space.
        ret.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        call.resolve(ret);
    }

    // إبقاء الشاشة مضاءة (عبر flag نافذة Activity)
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // Resolves at once, even without an activity. The flag is added later on the UI thread and
        // nothing in this plugin clears it.
        final android.app.Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(() -> act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
        call.resolve();
    }

    // Sends through the chosen or default SmsManager and settles the call from per-part send
    // broadcasts. The outcome is rejection on the first failed part, resolution with the part
    // count when every part succeeds, or unconfirmed resolution after the timeout.
    private void doSend(PluginCall call) {
        String phone = call.getString("phone");
        String message = call.getString("message");
        // The phone number is checked after trimming, the message only for emptiness, so a message
        // of spaces is still sent.
        if (phone == null || phone.trim().isEmpty() || message == null || message.isEmpty()) {
            call.reject("رقم الهاتف أو نص الرسالة فارغ");
            return;
        }
        final Context ctx = getContext();
        SmsManager sm;
        // دعم الشرائح المزدوجة/المتعددة: إرسال عبر شريحة محددة بمعرّفها (null/-1 = الافتراضية)
        final Integer subId = call.getInt("subscriptionId");
        try {
            if (subId != null && subId >= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    sm = ctx.getSystemService(SmsManager.class).createForSubscriptionId(subId);
                } else {
                    sm = SmsManager.getSmsManagerForSubscriptionId(subId);
                }
            } else {
                sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ctx.getSystemService(SmsManager.class) : SmsManager.getDefault();
            }
        } catch (Exception e) { sm = null; }

        // تعذّر الحصول على SmsManager (غالباً لا توجد شريحة) ← رفض برسالة واضحة
        if (sm == null) {
            call.reject("هذا الجهاز لا يدعم إرسال الرسائل القصيرة (لا توجد شريحة؟)");
            return;
        }

        // تقسيم الرسالة الطويلة إلى أجزاء
        final ArrayList<String> parts = sm.divideMessage(message);
        final int total = parts.size();
        // Every registered ACTION_SENT receiver sees every send broadcast, so this per-call UUID
        // lets overlapping sends ignore each other's results.
        final String token = UUID.randomUUID().toString();

        // Single-element arrays let the receiver, the timeout and the catch block share mutable
        // state. Locking on finished means only the first of them settles the call.
        final int[] sentCount = {0};
        final boolean[] finished = {false};
        final Handler handler = new Handler(Looper.getMainLooper());

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultCode carries the radio's result for this part, set when the system
                // fires the sent PendingIntent.
                if (!token.equals(intent.getStringExtra("token"))) return;
                int code = getResultCode();
                synchronized (finished) {
                    if (finished[0]) return;
                    // One failed part rejects the whole send, with errorCode as the reject code,
                    // even if other parts already went out.
                    if (code != android.app.Activity.RESULT_OK) {
                        finished[0] = true;
                        safeUnregister(ctx, this);
                        call.reject(errorText(code), errorCode(code));
                        return;
                    }
                    sentCount[0]++;
                    // Example: with 3 parts the third RESULT_OK reaches sentCount 3 and resolves
                    // {parts:3}.
                    if (sentCount[0] >= total) {
                        finished[0] = true;
                        safeUnregister(ctx, this);
                        JSObject ret = new JSObject();
                        ret.put("parts", total);
                        call.resolve(ret);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_SENT);
        // From API 33 a runtime receiver needs an export flag. NOT_EXPORTED works because the
        // broadcast is package-targeted below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }

        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        // Distinct request codes keep each part's PendingIntent separate, since extras do not
        // count toward PendingIntent identity. Example: base 4210 with 2 parts gives sent codes
        // 4210 and 4211, and delivery code 4216 for the last part.
        int base = random.nextInt(1_000_000) * 10;
        // FLAG_IMMUTABLE is enough here because the result arrives as the broadcast result code,
        // not as filled-in extras.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        for (int i = 0; i < total; i++) {
            Intent sentActionIntent = new Intent(ACTION_SENT);
            // setPackage limits the broadcast to this app, matching the not-exported receiver.
            sentActionIntent.setPackage(ctx.getPackageName());
            sentActionIntent.putExtra("token", token);
            sentActionIntent.putExtra("part", i);
            PendingIntent sent = PendingIntent.getBroadcast(ctx, base + i, sentActionIntent, piFlags);
            sentIntents.add(sent);
        }

        // مهلة: إن لم يصل تأكيد الإرسال تُحل النتيجة كغير مؤكدة
        handler.postDelayed(() -> {
            synchronized (finished) {
                if (finished[0]) return;
                finished[0] = true;
                safeUnregister(ctx, receiver);
                JSObject ret = new JSObject();
                ret.put("parts", total);
                ret.put("unconfirmed", true);
                call.resolve(ret);
            }
        }, TIMEOUT_MS);

        try {
            // عند وجود ref يُطلب تقرير التسليم لآخر جزء فقط، ويُمرَّر ref إلى DeliveryReceiver
            String ref = call.getString("ref");
            ArrayList<PendingIntent> deliveryIntents = null;
            if (ref != null && !ref.isEmpty()) {
                deliveryIntents = new ArrayList<>();
                int dFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) dFlags |= PendingIntent.FLAG_MUTABLE; // PendingIntent التسليم يحمل نتيجة من النظام ← يلزم mutable على A12+
                for (int i = 0; i < total; i++) {
                    // تقرير التسليم لآخر جزء فقط (ref واحد لكل رسالة)؛ بقية الأجزاء بلا تقرير
                    if (i < total - 1) { deliveryIntents.add(null); continue; }
                    // An explicit component is used, so DeliveryReceiver gets the report without
                    // any runtime registration, and only the ref extra travels with it.
                    Intent di = new Intent(ctx, DeliveryReceiver.class);
                    di.putExtra("ref", ref);
                    deliveryIntents.add(PendingIntent.getBroadcast(ctx, base + 5 + i, di, dFlags));
                }
            }
            // The service center is null, so the default is used. The phone is trimmed here too.
            sm.sendMultipartTextMessage(phone.trim(), null, parts, sentIntents, deliveryIntents);
        } catch (Exception e) {
            // Both the receiver and the timeout exist by now, so this path must unregister and set
            // finished for the pending timeout to become a no-op.
            synchronized (finished) {
                if (finished[0]) return;
                finished[0] = true;
                safeUnregister(ctx, receiver);
                call.reject("تعذّر الإرسال: " + e.getMessage());
            }
        }
    }

    // Unregistering a receiver that is not registered throws IllegalArgumentException. Swallowing
    // it lets every settle path call this without tracking whether another already did.
    private static void safeUnregister(Context ctx, BroadcastReceiver r) {
        try { ctx.unregisterReceiver(r); } catch (Exception ignored) { }
    }

    // يبني ملفاً داخل المجلد المحدد ويرفض الأسماء التي تخرج منه
    private static java.io.File fileInside(java.io.File dir, String name) throws java.io.IOException {
        // Containment is checked on canonical paths, so ".." segments and symlinks are resolved
        // before comparing. A null dir is measured against the process's current directory.
        java.io.File f = new java.io.File(dir, name);
        String base = (dir == null ? new java.io.File("") : dir).getCanonicalPath();
        // The trailing separator stops a sibling such as ".../Downloads2" from passing as inside
        // ".../Downloads".
        if (!base.endsWith(java.io.File.separator)) base = base + java.io.File.separator;
        if (!f.getCanonicalPath().startsWith(base)) throw new java.io.IOException("اسم ملف غير صالح");
        return f;
    }

    // Short, stable codes passed as the reject code, so the web side can branch without parsing
    // text. Unlisted codes become "E" plus the number, for example 7 becomes "E7".
    private static String errorCode(int resultCode) {
        switch (resultCode) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE: return "GENERIC";
            case SmsManager.RESULT_ERROR_RADIO_OFF: return "RADIO_OFF";
            case SmsManager.RESULT_ERROR_NULL_PDU: return "NULL_PDU";
            case SmsManager.RESULT_ERROR_NO_SERVICE: return "NO_SERVICE";
            default: return "E" + resultCode;
        }
    }

    // User-facing Arabic text for the same result codes. Unknown codes include the number.
    private static String errorText(int resultCode) {
        switch (resultCode) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "فشل الإرسال — تحقق من رصيد الشريحة";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "الشبكة متوقفة (وضع الطيران؟)";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "لا توجد تغطية شبكة";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "خطأ في تكوين الرسالة";
            default:
                return "فشل الإرسال (رمز " + resultCode + ")";
        }
    }

    // قراءة سجل تقارير التسليم المحفوظ في hodouri_dlr
    // الناتج { d: {...} } ؛ clear:true يمسحه بعد القراءة
    @PluginMethod
    public void getDeliveries(PluginCall call) {
        // Delivery results are read as one JSON object stored under key "d". Missing or malformed
        // JSON yields an empty object instead of an error.
        android.content.SharedPreferences sp =
            getContext().getSharedPreferences(DeliveryReceiver.PREFS, Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        try {
            ret.put("d", new org.json.JSONObject(sp.getString("d", "{}")));
        } catch (Exception e) {
            ret.put("d", new JSObject());
        }
        // Clearing happens after the value has been copied into ret, so the reply still holds the
        // entries being cleared.
        if (Boolean.TRUE.equals(call.getBoolean("clear", false))) {
            sp.edit().putString("d", "{}").apply();
        }
        call.resolve(ret);
    }

    // --- حجب المكالمات (أدوار CALL_SCREENING للواردة و CALL_REDIRECTION للصادرة) ---
    // Role names passed to RoleManager: the CALL_SCREENING role covers incoming calls and the
    // CALL_REDIRECTION role covers outgoing ones.
    private static final String ROLE_IN = "android.app.role.CALL_SCREENING";
    private static final String ROLE_OUT = "android.app.role.CALL_REDIRECTION";

    // False below API 29, when the role does not exist on the device, or when RoleManager throws.
    // So false does not by itself mean the user declined.
    private boolean hasRole(String role) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            android.app.role.RoleManager rm =
                (android.app.role.RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
            return rm != null && rm.isRoleAvailable(role) && rm.isRoleHeld(role);
        } catch (Exception e) { return false; }
    }

    private boolean roleAvailable(String role) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            android.app.role.RoleManager rm =
                (android.app.role.RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
            return rm != null && rm.isRoleAvailable(role);
        } catch (Exception e) { return false; }
    }

    // Reports the call-blocking state: role availability and holding from RoleManager, plus
    // switches and log from CallPrefs. It is also the shared reply for setCallBlock,
    // requestCallRole and callRoleResult.
    @PluginMethod
    public void getCallBlock(PluginCall call) {
        android.content.SharedPreferences sp = CallPrefs.prefs(getContext());
        JSObject ret = new JSObject();
        ret.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        ret.put("sdk", Build.VERSION.SDK_INT);
        ret.put("inAvailable", roleAvailable(ROLE_IN));
        ret.put("outAvailable", roleAvailable(ROLE_OUT));
        ret.put("inRole", hasRole(ROLE_IN));
        ret.put("outRole", hasRole(ROLE_OUT));
        ret.put("blockIn", sp.getBoolean("blockIn", false));
        ret.put("blockOut", sp.getBoolean("blockOut", false));
        ret.put("autoReply", sp.getBoolean("autoReply", false));
        try {
            // log is stored as a JSON array string. If it cannot be parsed, an empty array is
            // returned.
            ret.put("log", new org.json.JSONArray(sp.getString("log", "[]")));
        } catch (Exception e) {
            ret.put("log", new org.json.JSONArray());
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void setCallBlock(PluginCall call) {
        // Only keys present in the call are written, so a partial update leaves the other settings
        // unchanged.
        android.content.SharedPreferences.Editor ed = CallPrefs.prefs(getContext()).edit();
        if (call.hasOption("blockIn"))
            ed.putBoolean("blockIn", Boolean.TRUE.equals(call.getBoolean("blockIn")));
        if (call.hasOption("blockOut"))
            ed.putBoolean("blockOut", Boolean.TRUE.equals(call.getBoolean("blockOut")));
        if (call.hasOption("autoReply"))
            ed.putBoolean("autoReply", Boolean.TRUE.equals(call.getBoolean("autoReply")));
        if (call.hasOption("replyText"))
            ed.putString("replyText", call.getString("replyText", ""));
        if (Boolean.TRUE.equals(call.getBoolean("clearLog", false)))
            ed.putString("log", "[]");
        ed.apply();
        // apply updates the in-memory preferences right away, so this read already returns the new
        // values while the disk write finishes in the background.
        getCallBlock(call); // أعد الحالة المحدّثة
    }

    // يفتح نافذة النظام لطلب دور حجب المكالمات (الواردة أو الصادرة)
    @PluginMethod
    public void requestCallRole(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("حجب المكالمات يتطلب أندرويد 10 أو أحدث");
            return;
        }
        String which = call.getString("which");
        // Any value other than "out", null included, selects the incoming role.
        String role = "out".equals(which) ? ROLE_OUT : ROLE_IN;
        if (!roleAvailable(role)) {
            call.reject("هذا الجهاز لا يسمح بهذه الخاصية");
            return;
        }
        // When the role is already held, no dialog opens and the current state comes back
        // directly.
        if (hasRole(role)) {
            getCallBlock(call);
            return;
        }
        Intent intent = ((android.app.role.RoleManager) getContext()
            .getSystemService(Context.ROLE_SERVICE)).createRequestRoleIntent(role);
        // Capacitor keeps the call and routes the activity result to the method named here.
        startActivityForResult(call, intent, "callRoleResult");
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void callRoleResult(PluginCall call, ActivityResult result) {
        // The call can be null if the saved call was not found. With nothing to answer, the method
        // returns.
        if (call == null) return;
        // نُعيد الحالة دائماً سواء قُبل الدور أم رُفض
        getCallBlock(call);
    }

    // الاستعلام عن الرصيد عبر USSD (أندرويد 8+، يحتاج CALL_PHONE)
    @PluginMethod
    public void checkBalance(PluginCall call) {
        // API 26 is the minimum because the code relies on TelephonyManager.sendUssdRequest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("الاستعلام عن الرصيد يتطلب أندرويد 8 أو أحدث");
            return;
        }
        if (getPermissionState("call") != PermissionState.GRANTED) {
            requestPermissionForAlias("call", call, "callPermCallback");
            return;
        }
        doUssd(call);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void callPermCallback(PluginCall call) {
        if (getPermissionState("call") == PermissionState.GRANTED) doUssd(call);
        else call.reject("لم يُسمح بالاستعلام عن الرصيد. فعّل إذن «الهاتف/المكالمات» من إعدادات التطبيق.");
    }

    // Sends the USSD code and settles the call from whichever comes first: the response callback,
    // the failure callback or a 40 s timeout. The done flag is checked and set under its lock
    // before acting.
    private void doUssd(PluginCall call) {
        String code = call.getString("code");
        if (code == null || code.trim().isEmpty()) {
            call.reject("رمز الاستعلام فارغ");
            return;
        }
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            call.reject("الجهاز لا يدعم الاتصالات");
            return;
        }
        // الاستعلام عبر شريحة محددة بمعرّفها إن وُجد
        Integer subId = call.getInt("subscriptionId");
        if (subId != null && subId >= 0) {
            // If a subscription-specific manager cannot be created, the default TelephonyManager
            // is used without reporting an error.
            try { tm = tm.createForSubscriptionId(subId); } catch (Exception ignored) { }
        }
        final boolean[] done = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            // Passing the main-looper handler delivers both callbacks on the main thread, the same
            // thread as the timeout.
            tm.sendUssdRequest(code.trim(), new UssdResponseCallback() {
                @Override
                public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                    synchronized (done) {
                        if (done[0]) return;
                        done[0] = true;
                    }
                    JSObject ret = new JSObject();
                    // A null response resolves with empty text rather than failing.
                    ret.put("text", response == null ? "" : response.toString());
                    call.resolve(ret);
                }

                @Override
                public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                    synchronized (done) {
                        if (done[0]) return;
                        done[0] = true;
                    }
                    call.reject("لم يردّ المتعامل على طلب الرصيد (رمز " + failureCode + ")");
                }
            }, handler);
        } catch (SecurityException se) {
            call.reject("لا توجد صلاحية للاستعلام عن الرصيد");
            return;
        } catch (Exception e) {
            call.reject("تعذّر الاستعلام: " + e.getMessage());
            return;
        }
        // مهلة انتظار رد المتعامل
        handler.postDelayed(() -> {
            synchronized (done) {
                if (done[0]) return;
                done[0] = true;
            }
            call.reject("انتهت مهلة انتظار رد المتعامل");
        }, 40000L);
    }
}

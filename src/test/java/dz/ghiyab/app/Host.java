package dz.ghiyab.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric as the phone: a system WebView is installed, then MainActivity starts as Android starts it. */
public final class Host {
    private Host() {}

    public static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());
        await(() -> shadow.getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    private static int lastCallbackId;

    /**
     * Calls a SmsSender method as the web layer does, through the bridge's JavaScript interface,
     * and returns the callback id that its answer carries.
     */
    public static String call(MainActivity activity, String method, String options) {
        String id = "cb" + (++lastCallbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"SmsSender\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the answer that the bridge sends back to the web layer for a call. */
    public static JSObject answer(MainActivity activity, String id) {
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());
        String mark = "\"callbackId\":\"" + id + "\"";
        await(() -> String.valueOf(shadow.getLastEvaluatedJavascript()).contains(mark));
        String js = shadow.getLastEvaluatedJavascript();
        try {
            return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (org.json.JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /** Calls a method and waits for its answer. */
    public static JSObject run(MainActivity activity, String method, String options) {
        return answer(activity, call(activity, method, options));
    }

    /** Runs the main looper until the condition holds, while the bridge's and Guard's threads work. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}

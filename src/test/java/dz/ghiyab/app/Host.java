package dz.ghiyab.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric as the phone: a system WebView is installed, then MainActivity starts as Android starts it. */
public final class Host {
    private Host() {}

    public static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());
        await(() -> shadow.getLastLoadDataWithBaseURL() != null);
        return activity;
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

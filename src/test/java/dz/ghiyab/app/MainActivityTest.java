/*
 * Starts the app through Host.start and checks what the WebView is left showing. The loaded HTML
 * must contain Guard's notice text, JavaScript must be off, and the app name must resolve from the
 * packaged resources.
 */
package dz.ghiyab.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1: the app starts and, as this build is not the signed original, Guard's notice shows. */
    @Test
    public void startsAndShowsGuardNotice() throws Exception {
        MainActivity activity = Host.start();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        // This is the HTML last passed to loadDataWithBaseURL. Host.start has already waited for
        // it, so it is not null here.
        String shown = shadow.getLastLoadDataWithBaseURL().data;
        // Only prints the lifecycle state, the last loaded URL, whether SmsSender is registered
        // and the JavaScript setting; none of it is asserted.
        System.out.println("MainActivity " + activity.getLifecycle().getCurrentState()
            + ", bridge loaded " + shadow.getLastLoadedUrl() + ", SmsSender loaded: " + (activity.getBridge().getPlugin("SmsSender") != null)
            + ", JavaScript on: " + webView.getSettings().getJavaScriptEnabled());
        System.out.println("WebView shows: " + shown);
        assertTrue(shown.contains("نسخة غير أصلية"));
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        // The packaged resources keep the ids that app/R.java gives them.
        assertEquals("حضوري", activity.getString(R.string.app_name));
    }
}

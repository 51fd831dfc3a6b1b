/*
 * Exercises the delivery receiver, the call screening and call redirection services and the file
 * provider, each reached the way the system reaches it. An explicit broadcast goes to the
 * receiver, and Robolectric.setupService creates the services. Each test starts a fresh
 * MainActivity first. SmsSender plugin calls through Host.run set the call-block options and read
 * back what the components stored. Checking that state is how these tests confirm that a component
 * and the plugin share one store.
 */
package dz.ghiyab.sms;

import static dz.ghiyab.app.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.SmsManager;

import com.getcapacitor.JSObject;

import dz.ghiyab.app.Host;
import dz.ghiyab.app.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType;
import org.robolectric.shadows.ShadowSmsManager;

/** The receiver, the call services and the FileProvider, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * Used both as the incoming call handle and as the number expected in the reply SMS and the
     * call log.
     */
    private static final String CALLER = "0550123456";
    private MainActivity app;

    @Before
    public void start() {
        app = Host.start();
    }

    /** A 3GPP SMS-STATUS-REPORT from the network for a message to CALLER, with the given TP-Status. */
    private void deliveryReport(String ref, String status) {
        // The fixed hex fields are joined with the caller's TP-Status appended last, so only that
        // final byte differs between calls.
        String hex = "00" + "06" + "01" + "0A81" + "5005214365" + "62219121000000" + "62219121000100" + status;
        byte[] pdu = new byte[hex.length() / 2];
        // Each pair of hex digits is parsed base 16, giving 0 to 255. The cast to byte wraps
        // anything above 127, so "FF" becomes 255 and then -1.
        for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The explicit intent carries the ref, the raw PDU and the "3gpp" format. Idling the main
        // looper runs onReceive before the test moves on.
        app.sendBroadcast(new Intent(app, DeliveryReceiver.class).putExtra("ref", ref).putExtra("pdu", pdu).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliveryReportsAreStoredPerRefAndReadBackByGetDeliveries() throws Exception {
        // m1 gets two reports, and the test expects it still to read "ok" after the later one with
        // status 20, while m2 reads "fail".
        deliveryReport("m1", "00");
        deliveryReport("m2", "41");
        deliveryReport("m1", "20");
        // With clear set, the answer still carries the stored reports, and the next call finds the
        // store empty.
        JSONObject d = run(app, "getDeliveries", "{\"clear\":true}").getJSObject("data").getJSONObject("d");
        assertEquals("ok", d.getJSONObject("m1").getString("s"));
        assertEquals("fail", d.getJSONObject("m2").getString("s"));
        assertEquals(0, run(app, "getDeliveries", "{}").getJSObject("data").getJSONObject("d").length());
    }

    private Call.Details incomingCall() {
        return CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(Uri.parse("tel:" + CALLER)).build();
    }

    @Test
    public void callBlockServiceRejectsIncomingCallsAndRepliesOnceADay() throws Exception {
        // Confirms the manifest exposes the screening service only to holders of the bind
        // permission, as the system requires.
        List<ResolveInfo> screening = app.getPackageManager().queryIntentServices(
            new Intent("android.telecom.CallScreeningService").setPackage(app.getPackageName()), 0);
        assertEquals("android.permission.BIND_SCREENING_SERVICE", screening.get(0).serviceInfo.permission);
        // The options must be stored before the service runs, because the service reads them when
        // a call is screened.
        run(app, "setCallBlock", "{\"blockIn\":true,\"autoReply\":true,\"replyText\":\"Busy\"}");
        CallBlockService service = Robolectric.setupService(CallBlockService.class);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        service.onScreenCall(incomingCall());
        CallScreeningService.CallResponse response = shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
        assertTrue(response.getRejectCall());
        assertTrue(response.getDisallowCall());
        // The reply goes out as a multipart send to the caller, with the configured text as its
        // first part.
        assertEquals(CALLER, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Busy", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
        // Cleared so the null check after the second call proves that call sent nothing new.
        sms.clearLastSentMultipartTextMessageParams();

        // An identical call right after the first is still screened, but no second reply SMS is
        // sent.
        service.onScreenCall(incomingCall());
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // Lets pending main-looper work finish before the log is read through the plugin.
        shadowOf(Looper.getMainLooper()).idle();
        JSObject state = run(app, "getCallBlock", "{}").getJSObject("data");
        // The log holds the screened call at index 0 and the sent reply at index 1.
        assertEquals("in", state.getJSONArray("log").getJSONObject(0).getString("type"));
        assertEquals("reply", state.getJSONArray("log").getJSONObject(1).getString("type"));
    }

    @Test
    public void callBlockServiceAllowsCallsWithoutBlockIn() {
        // No setCallBlock call is made, so the stored options are as a fresh app starts, and the
        // call must be let through.
        CallBlockService service = Robolectric.setupService(CallBlockService.class);
        service.onScreenCall(incomingCall());
        CallScreeningService.CallResponse response = shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
        assertFalse(response.getDisallowCall());
        assertFalse(response.getRejectCall());
    }

    @Test
    public void callOutBlockServiceCancelsOutgoingCallsOnlyWithBlockOut() throws Exception {
        List<ResolveInfo> redirection = app.getPackageManager().queryIntentServices(
            new Intent("android.telecom.CallRedirectionService").setPackage(app.getPackageName()), 0);
        assertEquals("android.permission.BIND_CALL_REDIRECTION_SERVICE", redirection.get(0).serviceInfo.permission);
        CallOutBlockService service = Robolectric.setupService(CallOutBlockService.class);
        // placeCall hands the service an outgoing number the way the system does. Idling lets its
        // redirection answer be recorded.
        shadowOf(service).placeCall(Uri.parse("tel:" + CALLER), null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, shadowOf(service).getRedirectionResult().get().getRedirectionResultType());

        // Only blockOut changes between the two placed calls, so the different results come from
        // that option alone.
        run(app, "setCallBlock", "{\"blockOut\":true}");
        service = Robolectric.setupService(CallOutBlockService.class);
        shadowOf(service).placeCall(Uri.parse("tel:" + CALLER), null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RedirectionResultType.CANCEL_CALL, shadowOf(service).getRedirectionResult().get().getRedirectionResultType());
        // The cancelled call is logged as type "out" with the dialled number.
        JSONObject entry = run(app, "getCallBlock", "{}").getJSObject("data").getJSONArray("log").getJSONObject(0);
        assertEquals("out", entry.getString("type"));
        assertEquals(CALLER, entry.getString("n"));
    }

    @Test
    public void shareFileStartsAChooserWithAFileProviderUri() throws Exception {
        // The plugin decodes the base64 payload into a file and starts a share chooser for it.
        assertTrue(run(app, "shareFile", "{\"name\":\"list.json\",\"base64\":\"e30=\",\"mime\":\"application/json\"}").getBoolean("success"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT, and the file URI rides in that
        // intent's EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("dz.ghiyab.app.fileprovider", uri.getAuthority());
        // Reading the URI back through the content resolver must give exactly the decoded payload,
        // which shows the provider serves the written file.
        assertEquals("{}", new String(app.getContentResolver().openInputStream(uri).readAllBytes()));
    }
}

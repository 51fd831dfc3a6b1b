/*
 * Drives each SmsSender method the way the web layer does: Host.call posts a message to the
 * bridge, and Host.answer waits for the JavaScript callback carrying the same id. Tests that need
 * an answer to arrive later split the two calls. Between them they play the system's part:
 * broadcasting sent results, moving the looper clock, returning an activity result or posting a
 * USSD reply. Robolectric shadows and the Phone fields supply SIMs, roles, settings and print
 * calls, and the assertions read the plugin's success flag, data or error code.
 */
package dz.ghiyab.sms;

import static dz.ghiyab.app.Host.answer;
import static dz.ghiyab.app.Host.call;
import static dz.ghiyab.app.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.os.Build;
import android.os.Looper;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import dz.ghiyab.app.Host;
import dz.ghiyab.app.MainActivity;
import dz.ghiyab.app.Phone;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderPluginTest {
    /**
     * Longer than 160 characters, so Phone.Sms.divideMessage gives three parts (153, 153, 94),
     * which the multipart tests rely on.
     */
    private static final String LONG_TEXT = "a".repeat(400);
    private MainActivity app;

    @Before
    public void start() {
        app = Host.start();
    }

    /** Answers each part's sent PendingIntent with a radio result, as the system does. */
    private void sentResult(PendingIntent sent, int code) {
        // The saved intent is the one the plugin wrapped in the part's sent PendingIntent. Sending
        // it ordered with code as the initial result lets the receiver read the radio result via
        // getResultCode.
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager.TextMultipartParams sentMessage() {
        // The plugin may call SmsManager off the main thread, so this polls until the send is
        // recorded rather than reading it at once.
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class));
        Host.await(() -> sms.getLastSentMultipartTextMessageParams() != null);
        return sms.getLastSentMultipartTextMessageParams();
    }

    @Test
    public void sendSplitsTextAndResolvesOnceEveryPartIsSent() throws Exception {
        // The phone has spaces around it, and the assertion below expects them trimmed before
        // sending.
        String id = call(app, "send", "{\"phone\":\" 0550123456 \",\"message\":\"" + LONG_TEXT + "\",\"ref\":\"m1\"}");
        ShadowSmsManager.TextMultipartParams sent = sentMessage();
        int parts = sent.getParts().size();
        assertTrue(parts > 1);
        assertEquals("0550123456", sent.getDestinationAddress());
        // The delivery report is asked for the last part alone, carrying the ref.
        List<PendingIntent> reports = sent.getDeliveryIntents();
        // Earlier parts get no delivery intent, so one delivery report arrives per message, not
        // per part.
        assertNull(reports.get(0));
        assertEquals("m1", shadowOf(reports.get(parts - 1)).getSavedIntent().getStringExtra("ref"));
        // The call resolves only after the last part's result. Its data then reports the part
        // count, three for LONG_TEXT.
        for (PendingIntent part : sent.getSentIntents()) sentResult(part, Activity.RESULT_OK);
        JSObject reply = answer(app, id);
        assertTrue(reply.getBoolean("success"));
        assertEquals(parts, reply.getJSObject("data").getInt("parts"));
    }

    @Test
    public void sendRejectsWithTheCodeOfAFailedPart() throws Exception {
        String id = call(app, "send", "{\"phone\":\"0550123456\",\"message\":\"" + LONG_TEXT + "\"}");
        ShadowSmsManager.TextMultipartParams sent = sentMessage();
        // Only two of the three parts are answered, yet the call already rejects. A failed part
        // therefore ends the send without waiting for the rest, and the error code is the
        // failure's name.
        sentResult(sent.getSentIntents().get(0), Activity.RESULT_OK);
        sentResult(sent.getSentIntents().get(1), SmsManager.RESULT_ERROR_RADIO_OFF);
        JSONObject error = answer(app, id).getJSONObject("error");
        assertEquals("RADIO_OFF", error.getString("code"));
    }

    @Test
    public void sendResolvesUnconfirmedWhenNoResultComesIn60Seconds() throws Exception {
        String id = call(app, "send", "{\"phone\":\"0550123456\",\"message\":\"hi\"}");
        sentMessage();
        // "hi" is one part, and no sent result is broadcast. Moving the main looper clock by 60
        // seconds triggers the plugin's timeout, which resolves with unconfirmed set instead of
        // rejecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(answer(app, id).getJSObject("data").getBoolean("unconfirmed"));
    }

    @Test
    public void sendRejectsAnEmptyPhoneOrMessage() throws Exception {
        // A phone of only spaces counts as empty after trimming, and an empty message fails the
        // same way.
        assertFalse(run(app, "send", "{\"phone\":\"  \",\"message\":\"hi\"}").getBoolean("success"));
        assertFalse(run(app, "send", "{\"phone\":\"0550123456\",\"message\":\"\"}").getBoolean("success"));
    }

    @Test
    public void getSimsListsActiveSubscriptionsAndTheDefault() throws Exception {
        // The default SMS subscription is 2, so of the two SIMs below only the one with id 2 must
        // be flagged isDefault.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(2);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Djezzy").setDisplayName("SIM 1").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Mobilis").setDisplayName("SIM 2").buildSubscriptionInfo());
        JSObject data = run(app, "getSims", "{}").getJSObject("data");
        assertEquals(2, data.getInt("defaultSms"));
        JSONObject second = data.getJSONArray("sims").getJSONObject(1);
        assertEquals("Mobilis", second.getString("carrier"));
        // slot comes from the SIM slot index, 1 for the second SIM, not from the subscription id.
        assertEquals(1, second.getInt("slot"));
        assertTrue(second.getBoolean("isDefault"));
        assertFalse(data.getJSONArray("sims").getJSONObject(0).getBoolean("isDefault"));
    }

    @Test
    public void getDeviceIdGivesAndroidIdAndModel() throws Exception {
        // The plugin reads ANDROID_ID from Settings.Secure, so the value put here is the one
        // expected back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSObject data = run(app, "getDeviceId", "{}").getJSObject("data");
        assertEquals("a1b2c3", data.getString("id"));
        // The model string is the manufacturer and the model joined by one space.
        assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, data.getString("model"));
    }

    @Test
    public void keepAwakeKeepsTheScreenOn() throws Exception {
        assertTrue(run(app, "keepAwake", "{}").getBoolean("success"));
        // The flag is set on the window after the answer is sent, so the test polls instead of
        // checking at once.
        Host.await(() -> (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void setCallBlockUpdatesOnlyGivenKeysAndClearsTheLog() throws Exception {
        // Adds one log entry directly, so the first setCallBlock can be seen to leave the log
        // alone.
        CallPrefs.log(app, "in", "0550123456");
        JSObject state = run(app, "setCallBlock", "{\"blockIn\":true,\"autoReply\":true}").getJSObject("data");
        assertTrue(state.getBoolean("blockIn"));
        assertEquals(1, state.getJSONArray("log").length());
        // Only blockOut and clearLog are sent here. blockIn and autoReply stay true, so keys
        // missing from the options keep their stored values, and clearLog empties the log.
        state = run(app, "setCallBlock", "{\"blockOut\":true,\"clearLog\":true}").getJSObject("data");
        assertTrue(state.getBoolean("blockIn"));
        assertTrue(state.getBoolean("autoReply"));
        assertTrue(state.getBoolean("blockOut"));
        assertEquals(0, state.getJSONArray("log").length());
        // A later getCallBlock sees blockOut, so the change is stored, not only echoed in the
        // answer.
        assertTrue(run(app, "getCallBlock", "{}").getJSObject("data").getBoolean("blockOut"));
    }

    @Test
    public void printHandsTheWebViewToPrintManagerInLandscapeA4() throws Exception {
        // Phone.Print records what reached PrintManager, so the job name and the landscape A4
        // media size can be checked.
        assertTrue(run(app, "print", "{\"name\":\"report\"}").getBoolean("success"));
        assertEquals("report", Phone.Print.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), Phone.Print.attributes.getMediaSize());
    }

    @Test
    public void saveFileWritesIntoDownloadHodouri() throws Exception {
        // At the test's default SDK the file goes through MediaStore. The returned path joins the
        // relative path and the name, "Download/Hodouri" + "/" + "list.txt".
        JSObject reply = run(app, "saveFile", "{\"name\":\"list.txt\",\"base64\":\"YSxiCg==\",\"mime\":\"text/plain\"}");
        assertEquals("Download/Hodouri/list.txt", reply.getJSObject("data").getString("path"));
        // The first insert the shadow resolver recorded carries the display name and relative path
        // the plugin chose.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("list.txt", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/Hodouri", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    }

    @Test
    public void saveFileBelowAndroid10WritesAppFilesAndRejectsNamesLeavingThem() throws Exception {
        // Forcing SDK_INT to 28 takes the plugin's pre-Android 10 branch. The finally block sets
        // it to 35 even when an assertion fails, since the field is static.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // In this branch the returned path is a real file, so java.nio can read it. Its bytes
            // are the decoded payload, "a,b\n".
            String path = run(app, "saveFile", "{\"name\":\"list.csv\",\"base64\":\"YSxiCg==\"}").getJSObject("data").getString("path");
            assertEquals("a,b\n", new String(Files.readAllBytes(Paths.get(path))));
            // A name containing ".." is refused rather than written outside the app's folder.
            assertFalse(run(app, "saveFile", "{\"name\":\"../x\",\"base64\":\"YQ==\"}").getBoolean("success"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void requestCallRoleAnswersAtOnceWhenTheRoleIsHeld() throws Exception {
        ShadowRoleManager roles = shadowOf(app.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // The role is already held, so the plugin answers with inRole true and starts no role
        // request activity.
        JSObject state = run(app, "requestCallRole", "{\"which\":\"in\"}").getJSObject("data");
        assertTrue(state.getBoolean("inRole"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void requestCallRoleStartsTheRoleRequestAndAnswersWithItsResult() throws Exception {
        ShadowRoleManager roles = shadowOf(app.getSystemService(RoleManager.class));
        // The role is available but not held, so the plugin must start the system request.
        roles.addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
        String id = call(app, "requestCallRole", "{\"which\":\"out\"}");
        Host.await(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // The role is marked held before the result arrives, because the plugin reads the role
        // state when it handles the activity result.
        roles.addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
        // Delivers RESULT_OK for the captured request, as the role dialog would, which lets the
        // pending call answer.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(answer(app, id).getJSObject("data").getBoolean("outRole"));
    }

    @Test
    public void checkBalanceResolvesTheOperatorsAnswer() throws Exception {
        // A code of only a space is rejected without any USSD request.
        assertFalse(run(app, "checkBalance", "{\"code\":\" \"}").getBoolean("success"));
        // The Phone.Telephony fields are static, so a callback left by another test would end the
        // wait below too early.
        Phone.Telephony.ussdCallback = null;
        // The code has spaces around it, and the recorded code below must be trimmed.
        String id = call(app, "checkBalance", "{\"code\":\" *222# \"}");
        Host.await(() -> Phone.Telephony.ussdCallback != null);
        assertEquals("*222#", Phone.Telephony.ussdCode);
        // Answers on the handler the plugin passed, as the telephony service would, with the
        // operator's text as the response.
        Phone.Telephony.ussdHandler.post(() -> Phone.Telephony.ussdCallback.onReceiveUssdResponse(null, "*222#", "Solde: 100 DA"));
        assertEquals("Solde: 100 DA", answer(app, id).getJSObject("data").getString("text"));
    }
}

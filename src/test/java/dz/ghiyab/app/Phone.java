/*
 * Replaces three Android services for Robolectric tests. SmsManager.divideMessage is given a real
 * split. The USSD request and print calls only record their arguments in public static fields, and
 * tests read those fields or answer through them. The fields are static, so they outlive a single
 * test unless a test resets them.
 */
package dz.ghiyab.app;

import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.TelephonyManager.UssdResponseCallback;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Test stand-ins for the phone's services that Robolectric lacks: SMS text split into concatenated
 * parts of 153 characters (one part up to 160), USSD requests and print jobs kept for the test to
 * answer or read. Named in robolectric.properties.
 */
public final class Phone {
    private Phone() {}

    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        /**
         * A text of at most 160 characters stays one part, and an empty text gives one empty part.
         * Longer text is cut every 153 characters, and the last part takes the rest. For 400
         * characters that gives three parts: 153, 153 and 94.
         */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            if (text.length() <= 160) parts.add(text);
            else for (int i = 0; i < text.length(); i += 153) parts.add(text.substring(i, Math.min(text.length(), i + 153)));
            return parts;
        }
    }

    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        public static String ussdCode;
        public static UssdResponseCallback ussdCallback;
        public static Handler ussdHandler;

        /**
         * Never answers by itself. A test calls ussdCallback on ussdHandler to play the operator's
         * reply.
         */
        @Implementation
        protected void sendUssdRequest(String code, UssdResponseCallback callback, Handler handler) {
            ussdCode = code;
            ussdCallback = callback;
            ussdHandler = handler;
        }
    }

    @Implements(PrintManager.class)
    public static class Print {
        public static String jobName;
        public static PrintAttributes attributes;

        /**
         * Records the job name and attributes and returns null, so no print job exists afterwards.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            jobName = name;
            attributes = attrs;
            return null;
        }
    }
}

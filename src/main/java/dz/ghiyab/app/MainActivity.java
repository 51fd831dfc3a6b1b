/*
 * Starts the app as a Capacitor bridge activity, with the SmsSender plugin registered before the
 * bridge loads.
 */
package dz.ghiyab.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import dz.ghiyab.sms.SmsSenderPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SmsSenderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

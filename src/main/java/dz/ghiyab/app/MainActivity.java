/*
 * Starts the app as a Capacitor bridge activity with no behavior of its own.
 */
package dz.ghiyab.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}

/*
 * Starts the daemon: loads the configuration named by the first argument, opens the call-back
 * port, waits for a debugger when configured, registers the device manager and asks its daemon to
 * call back, then serves terminals and connects to the session daemon.
 */
package auth.utauthd;

import auth.sdk.Log;

/**
 * The authentication daemon's start.
 */
public class utauthd {
    private static long startTime = 0;

    /*
     * Set while a daemon manager waits for its daemon to call back.
     */
    public static boolean attachInProgress = false;

    public static long startTime() {
        return startTime;
    }

    public static void main(String[] args) throws Exception {
        // This must come first, since every later step reads its ports and hosts.
        Configuration.load(args[0]);
        startTime = System.currentTimeMillis();

        CallBack.init(Configuration.cbport);
        if (Configuration.waitForDebugger) {
            Log.notice("utauthd: waiting for \"continue\" on port " +
                       Configuration.cbport);
            CallBack.waitForDebugger();
        }

        DeviceManager dm = new DeviceManager(DeviceManager.getDefaultId());
        DaemonManager.addManager(DeviceManager.getDefaultId(), dm);
        CallBack.setupCallBack(dm);
        dm.initiateCallback();

        AuthRecord.init(Configuration.port);
        SessionManager.init(Configuration.sessionHost + ":" +
                            Configuration.sessionPort);
        Log.notice("utauthd: started");
    }
}

package stubs;

import com.vivo.hybrid.game.debugger.GameDebuggerApplication;

/**
 * The debugger app as this host starts it under Robolectric (@Config(application = ...)): the
 * stand-ins are put in place before the app is created.
 */
public class DebuggerHostApp extends GameDebuggerApplication {
    @Override
    public void onCreate() {
        Hosts.install(this);
        super.onCreate();
    }
}

/*
 * Forwards lifecycle events to an App instance, calling its onMoveToForeground on ON_START.
 */
package id.valbetec.android;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class App_LifecycleAdapter implements GeneratedAdapter {
    final App mReceiver;

    App_LifecycleAdapter(App receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The catch-all pass is skipped because App only reacts to ON_START. When a logger is
        // given, it must approve the call before it runs.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START && (!hasLogger || logger.approveCall("onMoveToForeground", 1))) {
            this.mReceiver.onMoveToForeground();
        }
    }
}

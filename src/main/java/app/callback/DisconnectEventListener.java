/*
 * Socket listener that only logs the disconnect event under the "export" tag and ignores its
 * arguments.
 */
package app.callback;

import android.util.Log;

import io.socket.emitter.Emitter;

public final class DisconnectEventListener implements Emitter.Listener {
    @Override
    public void call(Object[] args) {
        Log.i("export", "EVENT_DISCONNECT");
    }
}

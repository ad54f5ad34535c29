package app.callback;

import android.util.Log;

import app.events.EventEmitter;

/**
 * Only logs the disconnect event and changes no state.
 */
public final class DisconnectEventListener implements EventEmitter.Listener {
    @Override
    public void call(Object[] args) {
        Log.i("export", "EVENT_DISCONNECT");
    }
}

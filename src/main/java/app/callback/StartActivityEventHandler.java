package app.callback;

import android.content.Intent;

import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.ui.StartupActivity;

import io.socket.emitter.Emitter;

public final class StartActivityEventHandler implements Emitter.Listener {
    public final MainActivity host;

    public StartActivityEventHandler(MainActivity host) {
        this.host = host;
    }
    
    @Override
    public void call(Object[] args) {
        // Restarts the app from its start-up screen in a fresh task. CLEAR_TASK removes the
        // activities already in that task, so back does not return to them.
        Intent intent = new Intent(host, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        host.startActivity(intent);
    }
}

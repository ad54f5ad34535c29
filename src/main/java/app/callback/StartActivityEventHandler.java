package app.callback;

import android.content.Intent;

import net.cyravio.free.ui.MainActivity;

import app.events.EventEmitter;
import app.proxy.SleepTimerDialog;

public final class StartActivityEventHandler implements EventEmitter.Listener {
    public final MainActivity host;

    public StartActivityEventHandler(MainActivity host) {
        this.host = host;
    }
    
    @Override
    public void call(Object[] args) {
        // Opens SleepTimerDialog in a fresh task. CLEAR_TASK removes the activities already in
        // that task, so back does not return to them.
        Intent intent = new Intent(host, SleepTimerDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        host.startActivity(intent);
    }
}

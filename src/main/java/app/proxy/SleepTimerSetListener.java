package app.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.cyravio.free.mediaservice.BackgroundPlayerService;
import net.cyravio.free.mediaservice.PopupPlayerService;

/**
 * The sleep timer's set button. closingTime holds whole minutes; a value that is not a positive
 * number keeps the dialog open. When the time is up the player services stop and the screen's task
 * closes.
 */
public final class SleepTimerSetListener implements View.OnClickListener {
    public final Context context;
    public final AlertDialog dialog;
    public final EditText input;

    public SleepTimerSetListener(Context context, AlertDialog dialog, EditText input) {
        this.context = context;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        int minutes;
        try {
            minutes = Integer.parseInt(input.getText().toString().trim());
        } catch (Exception e) {
            return;
        }
        // Zero and negative minutes are rejected the same way as text, and the dialog stays open.
        if (minutes <= 0) return;
        dialog.dismiss();
        // Each click posts its own delayed task on the main looper. Nothing here removes an
        // earlier one.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            context.stopService(new Intent(context, BackgroundPlayerService.class));
            context.stopService(new Intent(context, PopupPlayerService.class));
            // Only an Activity context can close the task. With any other context, only the
            // services stop.
            if (context instanceof Activity) ((Activity) context).finishAffinity();
        }, minutes * 60000L);
    }
}

/*
 * Builds and shows the sleep-timer dialog from a custom layout, optionally restyles its input
 * field, then attaches button handlers that receive the context, the dialog and the entered
 * closing time field.
 */
package app.proxy;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import net.cyravio.free.R;

public final class SleepTimerDialog {
    public static void showSleepTimerDialog(Context context, boolean customBackground) {
        String title = context.getString(R.string.sleepmode_message_Title);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(R.layout.ahhcn);
        // Buttons get null listeners here and real ones after show(), because getButton returns
        // them only once the dialog is shown; a listener set on the button itself also stops a
        // click from closing the dialog on its own.
        builder.setPositiveButton(R.string.sleepmode_popup_Set, null);
        builder.setNegativeButton(R.string.sleepmode_popup_Cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        EditText input = dialog.findViewById(R.id.closingTime);
        // If the layout has no closingTime field, both buttons keep the default behaviour of just
        // closing the dialog.
        if (input != null) {
            if (customBackground) {
                input.setBackground(ContextCompat.getDrawable(context, R.drawable.afdmz));
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SleepTimerSetListener(context, dialog, input));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new com.google.android.material.snackbar.ButtonClickListener(3, context, dialog));
        }
    }
}

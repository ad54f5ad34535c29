package app.proxy;

import android.content.DialogInterface;

/** The permission dialog's cancel button: it only closes the dialog. */
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is ignored, so any button wired to this listener only dismisses.
        dialog.dismiss();
    }
}

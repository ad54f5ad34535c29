/*
 * Cancels MainActivity's cast device picker, calls onCastClicked again, then hides the soft
 * keyboard from the input field. The keyboard step runs last and only when an input manager was
 * supplied; with null, the keyboard is left as it is while the picker steps still run.
 */
package app.callback;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.cyravio.free.ui.MainActivity;

public final class PickerCancelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final InputMethodManager inputManager;
    public final EditText inputField;

    public PickerCancelListener(MainActivity mainActivity, InputMethodManager inputMethodManager, EditText editText) {
        this.activity = mainActivity;
        this.inputManager = inputMethodManager;
        this.inputField = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.devicePicker.cancelPicker();
        this.activity.onCastClicked();
        InputMethodManager inputMethodManager = this.inputManager;
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.inputField.getWindowToken(), 0);
        }
    }
}

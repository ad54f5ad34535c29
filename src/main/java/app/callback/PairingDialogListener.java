/*
 * Handles two dialog buttons from the cast screens, with target and extra cast according to the
 * action code. Code 0 reads a pairing key from an EditText target and hides the keyboard using an
 * InputMethodManager extra. Any other code treats target as a CastControllerFragment and extra as
 * a Context.
 */
package app.callback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.proxy.AppUtils;
import net.cyravio.free.cast.CastCommunicationService;
import net.cyravio.free.aacrk.CastControllerFragment;
import net.cyravio.free.ui.BatteryOptimizationIntro;

public final class PairingDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object extra;
    public final Object target;

    public PairingDialogListener(int action, Object target, Object extra) {
        this.action = action;
        this.target = target;
        this.extra = extra;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                // With no connected cast device the key is dropped and the keyboard stays open,
                // because both steps sit inside this check.
                if (CastCommunicationService.connectedDevice != null) {
                    EditText editText = (EditText) this.target;
                    String pairingKey = editText.getText().toString().trim();
                    CastCommunicationService.connectedDevice.sendPairingKey(pairingKey);
                    InputMethodManager inputMethodManager = (InputMethodManager) this.extra;
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        break;
                    }
                }
                break;
            default:
                CastControllerFragment fragment = (CastControllerFragment) this.target;
                Context context = (Context) this.extra;
                // The intro screen opens only while the app is not exempt from battery
                // optimization. If it already is exempt, the click does nothing.
                if (!AppUtils.isIgnoringBatteryOptimizations(context)) {
                    Intent intent = new Intent(context, BatteryOptimizationIntro.class);
                    fragment.startActivity(intent);
                    break;
                }
                break;
        }
    }
}

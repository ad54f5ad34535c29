/*
 * Ends search input on the keyboard's action key, whatever the action id: focus leaves the search
 * field, then the soft keyboard is closed for that field's window.
 */
package controls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import net.cyravio.free.mediaservice.PlayerActivity;

/** Closes the keyboard of PlayerActivity's search field when its action key is pressed. */
public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final PlayerActivity activity;

    public SearchEditorActionListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        activity.searchEdit.clearFocus();
        InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, and then the hiding is skipped; the field's window
        // token tells the manager which window's keyboard to close.
        if (imgr != null) imgr.hideSoftInputFromWindow(activity.searchEdit.getWindowToken(), 0);
        // Returning true marks the action as handled, so the editor runs no default handling for
        // it.
        return true;
    }
}

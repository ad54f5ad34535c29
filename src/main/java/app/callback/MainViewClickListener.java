/*
 * Handles taps on MainActivity's main view buttons. The action code chooses between reloading the
 * list, toggling the category panel, opening the sleep timer, and checking the account at the
 * current server URL.
 */
package app.callback;

import android.view.View;

import app.proxy.MediaUtils;
import app.proxy.SleepTimerDialog;
import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;

public final class MainViewClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainViewClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.statusTextView.setText(this.activity.getString(R.string.main_ListLoading));
                MainActivity mainActivity = this.activity;
                // The loading text is set first on the UI thread, then ListLoader runs on its own
                // thread so the load does not block the UI.
                new Thread(new ListLoader(mainActivity, 4)).start();
                break;
            case 1:
                // Sort mode is turned off before panels switch, so reordering is not left on
                // behind the category list.
                if (this.activity.mediaAdapter.sortMode) {
                    this.activity.setSortEnabled(false);
                }
                if (this.activity.isCategoryListVisible()) {
                    this.activity.showMediaView();
                } else {
                    // Showing the category list hides the media list, gives the category list
                    // focus, retitles the screen and collapses any open search.
                    this.activity.swipeRefreshLayout.setVisibility(View.GONE);
                    this.activity.categoryLayout.setVisibility(View.VISIBLE);
                    this.activity.categoryListView.requestFocus();
                    this.activity.setTitle(this.activity.getString(R.string.action_Category));
                    this.activity.searchMenuItem.collapseActionView();
                }
                break;
            case 2:
                SleepTimerDialog.showSleepTimerDialog(this.activity, this.activity.useDarkTheme);
                break;
            default:
                MediaUtils.checkAccount(this.activity, this.activity.mediaServerUrl, this.activity.getString(android.R.string.ok), null, null, this.activity.preferences);
                break;
        }
    }
}

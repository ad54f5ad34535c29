package androidx.mediarouter.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.cyravio.free.aacrk.BackgroundControllerFragment;
import net.cyravio.free.mediaservice.BackgroundPlayerService;
import net.cyravio.free.ui.PlaybackActivity;

/**
 * Click listener of the controller bars; kind 3 stops the background player, kind 4 opens the
 * cast remote control.
 */
public final class ControllerBarClickListener implements View.OnClickListener {
    public final Fragment fragment;
    public final int kind;

    public ControllerBarClickListener(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // getContext returns null once the fragment is detached, so both branches check it.
        Context context = this.fragment.getContext();
        switch (this.kind) {
            case 3:
                // Kind 3 requires the fragment to be a BackgroundControllerFragment, or this cast
                // throws.
                BackgroundControllerFragment backgroundFragment = (BackgroundControllerFragment) this.fragment;
                // The bar is hidden even when the fragment is no longer attached to a context.
                if (context != null) {
                    context.stopService(new Intent(context, BackgroundPlayerService.class));
                }
                backgroundFragment.backgroundLayout.setVisibility(View.GONE);
                return;
            // Every kind other than 3 opens PlaybackActivity.
            default:
                if (context != null) {
                    context.startActivity(new Intent(context, PlaybackActivity.class));
                }
                return;
        }
    }
}

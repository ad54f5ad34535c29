package com.google.android.material.datepicker;

import android.view.View;

import net.cyravio.free.ui.MainActivity;

/**
 * Focus listener whose kind picks what a focus change does to the target.
 */
public final class SearchFocusListener implements View.OnFocusChangeListener {
    public final Object target;
    public final int kind;

    public SearchFocusListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Kinds other than 1 do nothing on a focus change.
        switch (kind) {
            case 1: {
                // An empty search that loses focus closes the search field
                MainActivity activity = (MainActivity) target;
                // Gaining focus, or losing it with text typed, leaves the search field open.
                if (!hasFocus && activity.searchQuery.isEmpty()) {
                    activity.searchMenuItem.collapseActionView();
                }
            } break;
        }
    }
}

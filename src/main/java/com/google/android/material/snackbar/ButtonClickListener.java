package com.google.android.material.snackbar;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.ui.list.MediaEntry;
import app.ui.list.MediaListAdapter;
import app.ui.list.PlaylistEntry;
import app.ui.list.ServerAdapter;

/**
 * Button listener picked by kind: 1 is the heart of a MediaListAdapter row (its action listener
 * toggles the favourite), 2 the info button of a server row (its click callback opens the edit and
 * remove dialog), 3 the sleep timer's cancel button.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    /**
     * The position is not kept; the item itself goes to the callback.
     */
    public ButtonClickListener(Object adapter, int position, int kind, Object item) {
        this.kind = kind;
        this.target = adapter;
        this.extra = item;
    }

    /**
     * Here the dialog is the target and the context is kept as extra.
     */
    public ButtonClickListener(int kind, Context context, AlertDialog dialog) {
        this.kind = kind;
        this.target = dialog;
        this.extra = context;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1:
                ((MediaListAdapter) this.target).onActionListener.onItemSelected((MediaEntry) this.extra);
                return;
            case 2:
                ((ServerAdapter) this.target).infoClickListener.onServerSelected((PlaylistEntry) this.extra);
                return;
            // Every kind other than 1 and 2 dismisses, so the target must then be an AlertDialog.
            default:
                ((AlertDialog) this.target).dismiss();
        }
    }
}

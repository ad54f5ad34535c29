package app.proxy;

import android.content.DialogInterface;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;

/** Cancelling the conversion dialog stops FFmpeg and deletes the partial export. */
public final class ConversionCancelListener implements DialogInterface.OnCancelListener {
    public final File target;

    public ConversionCancelListener(File target) {
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        FFmpeg.cancel();
        // The partial export is deleted only if FFmpeg had already created it.
        if (target.exists()) target.delete();
    }
}

/*
 * Runnable that hands its stored target, code and payload to one of two static methods chosen by
 * kind: kind 0 casts them for ListenerSet.a, and any other kind sends them to ProfileInstaller.a.
 */
package androidx.media3.common.util;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.CopyOnWriteArraySet;

public final class DispatchTask implements Runnable {
  public final int kind;
  public final Object target;
  public final int code;
  public final Object payload;

  public DispatchTask(Object target, int code, int kind, Object payload) {
    this.kind = kind;
    this.target = target;
    this.code = code;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        ListenerSet.a((CopyOnWriteArraySet) this.target, this.code, (ListenerSet.Event) this.payload);
        break;
      // Every nonzero kind lands here, so the target must then be a diagnostics callback or the
      // cast fails.
      default:
        ProfileInstaller.a((ProfileInstaller.DiagnosticsCallback) this.target, this.code, this.payload);
        break;
    }
  }
}

// Stand-in for the Connect SDK's DLNAService: here it is the media renderer of the stand-in TV, no
// real device. playMedia fetches the URL it is handed over HTTP and reads it: an HLS playlist
// (#EXTM3U; a master playlist leads to its first variant) gives the duration as the sum of its
// #EXTINF lengths once it ends with #EXT-X-ENDLIST; any other media, and a live playlist, has no
// known duration (0, live). A failed fetch or a non-2xx status ends in onError. Play, pause, seek
// and stop change the play state and a position that runs with the wall clock while playing and
// stops at a known duration (Finished). The volume is a level from 0 to 1. Results reach the
// listeners on the main looper.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DLNAService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayStateListener> playStateListeners = new CopyOnWriteArrayList<>();
    private final List<MediaInfoListener> mediaInfoListeners = new CopyOnWriteArrayList<>();
    private final List<VolumeListener> volumeListeners = new CopyOnWriteArrayList<>();

    private MediaInfo media;
    private boolean loop;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private long duration;
    private long position;
    private long since;
    /**
     * The level starts at half here and stays local; the Connect SDK service asks the renderer for
     * its volume.
     */
    private float volume = 0.5f;

    public DLNAService() {
        // The Connect SDK's DLNAService is built from a service description and config and learns
        // its capabilities from them; this stub takes no arguments and always has this fixed list.
        super("DLNA", Arrays.asList(Play, Pause, Stop, Seek, Position, Duration, "MediaControl.PlayState",
                "MediaControl.PlayState.Subscribe", "MediaPlayer.MediaInfo.Get", "MediaPlayer.MediaInfo.Subscribe",
                Subtitle_SRT, "VolumeControl.Get", "VolumeControl.Set", "VolumeControl.Subscribe"));
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        new Thread(() -> {
            long length;
            try {
                // Unlike the Connect SDK service, which hands the URL to a renderer over UPnP,
                // this stub fetches the URL itself and plays nothing.
                length = read(mediaInfo.getUrl());
            } catch (Exception e) {
                fail(listener, "Cannot play " + mediaInfo.getUrl() + ": " + e);
                return;
            }
            synchronized (this) {
                media = mediaInfo;
                loop = shouldLoop;
                duration = length;
                position = 0;
                since = System.currentTimeMillis();
                setState(PlayStateStatus.Playing);
                for (MediaInfoListener l : mediaInfoListeners) reply(l, mediaInfo);
            }
            reply(listener, new MediaLaunchObject(this));
        }).start();
    }

    // Returns the duration in ms that the media at the URL tells, 0 when it tells none.
    private static long read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("HTTP status " + status);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (body.size() < buffer.length && (read = in.read(buffer, 0, buffer.length - body.size())) > 0) {
                body.write(buffer, 0, read);
            }
            if (!body.toString("UTF-8").trim().startsWith("#EXTM3U")) return 0;
            while ((read = in.read(buffer)) > 0) body.write(buffer, 0, read);
            String[] lines = body.toString("UTF-8").split("\\R");
            double seconds = 0;
            boolean ended = false;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    for (int j = i + 1; j < lines.length; j++) {
                        String uri = lines[j].trim();
                        if (!uri.isEmpty() && !uri.startsWith("#")) return read(new URL(connection.getURL(), uri).toString());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                }
            }
            return ended ? Math.round(seconds * 1000) : 0;
        } finally {
            connection.disconnect();
        }
    }

    // Brings the position up to now; a played-out media loops or ends as Finished.
    private void advance() {
        long now = System.currentTimeMillis();
        if (state == PlayStateStatus.Playing) position += now - since;
        since = now;
        if (duration > 0 && position >= duration && state == PlayStateStatus.Playing) {
            if (loop) {
                position %= duration;
            } else {
                position = duration;
                setState(PlayStateStatus.Finished);
            }
        }
    }

    private void setState(PlayStateStatus newState) {
        state = newState;
        for (PlayStateListener l : playStateListeners) reply(l, newState);
    }

    private <T> void reply(ResponseListener<T> listener, T value) {
        if (listener != null) handler.post(() -> listener.onSuccess(value));
    }

    private void fail(ResponseListener<?> listener, String message) {
        if (listener != null) handler.post(() -> listener.onError(new ServiceCommandError(message)));
    }

    @Override
    public synchronized void play(ResponseListener<Object> listener) {
        advance();
        if (media == null) {
            fail(listener, "No media loaded");
            return;
        }
        if (state == PlayStateStatus.Finished) position = 0;
        setState(PlayStateStatus.Playing);
        reply(listener, null);
    }

    @Override
    public synchronized void pause(ResponseListener<Object> listener) {
        advance();
        if (media == null) {
            fail(listener, "No media loaded");
            return;
        }
        setState(PlayStateStatus.Paused);
        reply(listener, null);
    }

    @Override
    public synchronized void stop(ResponseListener<Object> listener) {
        media = null;
        duration = 0;
        position = 0;
        setState(PlayStateStatus.Idle);
        for (MediaInfoListener l : mediaInfoListeners) reply(l, null);
        reply(listener, null);
    }

    @Override
    public synchronized void seek(long newPosition, ResponseListener<Object> listener) {
        advance();
        if (media == null) {
            fail(listener, "No media loaded");
            return;
        }
        position = duration > 0 ? Math.min(Math.max(newPosition, 0), duration) : Math.max(newPosition, 0);
        reply(listener, null);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        fail(listener, "Rewind is not supported");
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        fail(listener, "Fast forward is not supported");
    }

    @Override
    public synchronized void getPlayState(PlayStateListener listener) {
        advance();
        reply(listener, state);
    }

    @Override
    public synchronized ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        // No UPnP event subscription goes to a device here; the listener hears only the state
        // changes this object makes itself.
        return new ServiceSubscription<>(playStateListeners, listener);
    }

    @Override
    public synchronized void getDuration(DurationListener listener) {
        reply(listener, duration);
    }

    @Override
    public synchronized void getPosition(PositionListener listener) {
        advance();
        reply(listener, position);
    }

    @Override
    public synchronized void getMediaInfo(MediaInfoListener listener) {
        reply(listener, media);
    }

    @Override
    public synchronized ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        return new ServiceSubscription<>(mediaInfoListeners, listener);
    }

    @Override
    public synchronized void getVolume(VolumeListener listener) {
        reply(listener, volume);
    }

    @Override
    public synchronized void setVolume(float newVolume, ResponseListener<Object> listener) {
        volume = Math.min(Math.max(newVolume, 0f), 1f);
        for (VolumeListener l : volumeListeners) reply(l, volume);
        reply(listener, null);
    }

    @Override
    public synchronized ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        return new ServiceSubscription<>(volumeListeners, listener);
    }
}

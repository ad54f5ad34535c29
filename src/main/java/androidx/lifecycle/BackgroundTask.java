package androidx.lifecycle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import net.cyravio.free.ui.ServerListActivity;

import app.ui.list.PlaylistEntry;

/**
 * Background and delayed tasks; kind picks the task and target is the screen it works on.
 */
public final class BackgroundTask implements Runnable {
    public final Object target;
    public final int kind;

    public BackgroundTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10: {
                // Saves the server list in its shown order, under the keys onCreate reads back
                ServerListActivity activity = (ServerListActivity) target;
                JSONArray jsonServerListData = new JSONArray();
                try {
                    // The loop runs over a copy, so later changes to servers do not disturb the
                    // iteration.
                    for (PlaylistEntry server : new ArrayList<>(activity.servers)) {
                        JSONObject jsonServer = new JSONObject();
                        jsonServer.put("serverId", server.id);
                        jsonServer.put("serverName", server.name);
                        jsonServer.put("serverDescription", server.description);
                        jsonServer.put("serverUrl", server.url);
                        jsonServerListData.put(jsonServer);
                    }
                } catch (Exception ignored) {
                    // A failure saves nothing, so the stored list stays whole instead of being cut
                    // short.
                    return;
                }
                // commit() returns only after the value is written.
                activity.prefs.edit().putString("serverListData", jsonServerListData.toString()).commit();
            } break;
            case 12:
            case 13: {
                // A connection failed or a device went away: the cast icon follows
                new androidx.constraintlayout.helper.widget.ScreenTask(target, 13).run();
            } break;
        }
    }
}

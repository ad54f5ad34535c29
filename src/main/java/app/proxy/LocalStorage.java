/*
 * Bundles the app context, the private SharedPreferences file named DB and three lists that start
 * empty, for media items, categories and category ids.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class LocalStorage {

    public final Context context;
    public final SharedPreferences prefs;
    public final ArrayList mediaItems;
    public final ArrayList categories;
    public final ArrayList categoryIds;

    public LocalStorage(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("DB", 0);
        this.mediaItems = new ArrayList();
        this.categories = new ArrayList();
        this.categoryIds = new ArrayList();
    }
}

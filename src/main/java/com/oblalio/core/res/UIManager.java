/*
 * Resolves resource ids by name and type in the app's own package, so the SDK's layouts, ids,
 * drawables and animations must be packaged into the app.
 */
package com.oblalio.core.res;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the app's package.
 */
public class UIManager {

    private static int get(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, so a misspelt
        // name shows up as id 0 rather than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getID(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name) {
        return get(context, name, "anim");
    }
}

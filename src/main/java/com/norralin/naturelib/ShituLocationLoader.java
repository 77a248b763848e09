/*
 * Lazily creates one process-wide loader. Building it makes a ValidationState from the context and
 * starts a KeyValidator on it. valid() then reports that state's status code.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

public final class ShituLocationLoader {
    private static ShituLocationLoader instance = null;
    private ValidationState mKey;

    public final static ShituLocationLoader getInstance(Context context) {
        // Locking on the class means the null check and the creation happen once across threads.
        // The context is checked and used only on the first successful call; later calls return
        // the cached instance whatever context they pass.
        synchronized (ShituLocationLoader.class) {
            if (instance == null) {
                if (context == null) {
                    throw new NullPointerException("obj can't be null.");
                }
                try {
                    instance = new ShituLocationLoader(context);
                } catch (NameNotFoundException e) {
                    Log.e("SHITUSDK", "ShituKey must not be null, please check your AndroidManifest file");
                    return null;
                }
            }
            return instance;
        }
    }

    private ShituLocationLoader(final Context context) throws NameNotFoundException {
        mKey = new ValidationState(context);
        KeyValidator tv = new KeyValidator(mKey);
        tv.start();
    }

    /**
     * Returns whatever code the ValidationState holds at the moment of the call.
     */
    final int valid() {
        return mKey.getStatusCode();
    }
}

/*
 * Watches one path with Android's FileObserver and forwards each event to a Listener.
 */
package com.pelmerio.mdm.backoffice;

import android.os.FileObserver;

public final class SingleFileObserver extends FileObserver {

    /** Who is told of each event (the listener of Core's listener thread). */
    public interface Listener {
        void onEvent(int event, String path);
    }

    public final String mPath;
    private final Listener observer;

    public SingleFileObserver(Listener observer, String path, int mask) {
        super(path, mask);
        this.observer = observer;
        mPath = path;
    }

    @Override
    public final void onEvent(int event, String path) {
        // FileObserver gives the name relative to the watched path, so joining it to mPath with
        // "/" passes the listener a full path.
        String newPath = mPath + "/" + path;
        observer.onEvent(event, newPath);
    }
}

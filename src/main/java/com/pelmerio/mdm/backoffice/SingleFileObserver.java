package com.pelmerio.mdm.backoffice;

import android.os.FileObserver;

import com.pelmerio.mdm.backoffice.services.Core$startListeners$thread$1$1;

public final class SingleFileObserver extends FileObserver {

    public final String mPath;
    private final Core$startListeners$thread$1$1 observer;

    public SingleFileObserver(Core$startListeners$thread$1$1 observer, String path, int mask) {
        super(path, mask);
        this.observer = observer;
        mPath = path;
    }

    @Override
    public final void onEvent(int event, String path) {
        // FileObserver reports paths relative to the watched directory, so prefix the directory. A
        // null path becomes mPath + "/null".
        String newPath = mPath + "/" + path;
        observer.onEvent(event, newPath);
    }
}

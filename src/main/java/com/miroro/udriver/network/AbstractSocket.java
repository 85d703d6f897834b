package com.miroro.udriver.network;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection shared by the whole application; every registered listener gets each of its events.
 */
public abstract class AbstractSocket {
    protected final CopyOnWriteArrayList<SocketListener> mListeners = new CopyOnWriteArrayList<>();

    public void registerSocketListener(SocketListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterSocketListener(SocketListener listener) {
        mListeners.remove(listener);
    }

    public abstract void write(byte[] data);
}

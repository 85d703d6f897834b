package com.miroro.udriver.network;

import java.nio.channels.Selector;

/**
 * Receives every event of a socket it is registered on. Calls come on the socket's own thread.
 */
public interface SocketListener {
    void onConnect(AbstractSocket socket);

    int onSelect(AbstractSocket socket, Selector selector);

    void onThrow(AbstractSocket socket, Throwable throwable);

    void onReceive(AbstractSocket socket, ProtocolMessage message);

    void onClose(AbstractSocket socket);
}

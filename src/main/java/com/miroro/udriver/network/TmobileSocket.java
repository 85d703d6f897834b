package com.miroro.udriver.network;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The connection to the dispatch server: an NIO client on its own thread. Writes made while there
 * is no connection are sent once there is one. A dropped connection is tried again, and once it
 * is back every listener gets onThrow(socket, new Exception("reconnected")).
 */
public class TmobileSocket extends AbstractSocket implements Runnable {
    private static final long RETRY_MILLISECONDS = 500;

    /** The connected socket, or null while there is none. */
    public volatile Socket socket;

    private final String mHost;
    private final int mPort;
    private final Queue<ByteBuffer> mWriteQueue = new ConcurrentLinkedQueue<>();
    private volatile Selector mSelector;
    private volatile boolean mClosed;

    public TmobileSocket(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void start() {
        new Thread(this, "TmobileSocket").start();
    }

    public void close() {
        mClosed = true;
        wakeUp();
    }

    @Override
    public void write(byte[] data) {
        mWriteQueue.add(ByteBuffer.wrap(data));
        wakeUp();
    }

    /** Makes the connection's thread look at the write queue and mClosed again. */
    private void wakeUp() {
        Selector selector = mSelector;
        if (selector != null) {
            selector.wakeup();
        }
    }

    @Override
    public void run() {
        boolean connectedBefore = false;
        while (!mClosed) {
            try (Selector selector = Selector.open();
                 SocketChannel channel = SocketChannel.open(new InetSocketAddress(mHost, mPort))) {
                socket = channel.socket();
                mSelector = selector;
                for (SocketListener listener : mListeners) {
                    listener.onConnect(this);
                }
                if (connectedBefore) {
                    for (SocketListener listener : mListeners) {
                        listener.onThrow(this, new Exception("reconnected"));
                    }
                }
                connectedBefore = true;
                communicate(channel, selector);
            } catch (IOException e) {
                if (socket != null) {
                    for (SocketListener listener : mListeners) {
                        listener.onThrow(this, e);
                    }
                }
            }
            mSelector = null;
            if (socket != null) {
                socket = null;
                for (SocketListener listener : mListeners) {
                    listener.onClose(this);
                }
            }
            try {
                Thread.sleep(RETRY_MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends what is queued and hands on every whole frame that arrives, until the connection drops
     * or the socket is closed.
     */
    private void communicate(SocketChannel channel, Selector selector) throws IOException {
        channel.configureBlocking(false);
        SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
        ByteBuffer in = ByteBuffer.allocate(8192);
        while (!mClosed) {
            ByteBuffer out;
            while ((out = mWriteQueue.peek()) != null) {
                channel.write(out);
                if (out.hasRemaining()) {
                    break;
                }
                mWriteQueue.poll();
            }
            key.interestOps(out == null ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            selector.select();
            selector.selectedKeys().clear();
            for (SocketListener listener : mListeners) {
                listener.onSelect(this, selector);
            }

            if (channel.read(in) < 0) {
                throw new EOFException("closed by the server");
            }
            in.flip();
            while (in.remaining() >= 4 && in.remaining() - 4 >= in.getInt(in.position())) {
                byte[] body = new byte[in.getInt()];
                in.get(body);
                ProtocolMessage message = new ProtocolMessage(new String(body, StandardCharsets.UTF_8));
                for (SocketListener listener : mListeners) {
                    listener.onReceive(this, message);
                }
            }
            in.compact();
            if (!in.hasRemaining()) {
                // A frame longer than the buffer: make room for the rest of it.
                ByteBuffer larger = ByteBuffer.allocate(in.capacity() * 2);
                in.flip();
                in = larger.put(in);
            }
        }
    }
}

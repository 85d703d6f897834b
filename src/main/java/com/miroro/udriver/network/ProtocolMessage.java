package com.miroro.udriver.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One message of the dispatch protocol. On the wire it is a frame: a 4-byte big-endian length,
 * then that many bytes of UTF-8 JSON.
 */
public class ProtocolMessage {
    private final String mJson;

    public ProtocolMessage(String json) {
        mJson = json;
    }

    public byte[] toBytes() {
        byte[] body = mJson.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
    }

    @Override
    public String toString() {
        return mJson;
    }
}

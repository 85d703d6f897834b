/*
 * Tests the app's TmobileSocket against the test dispatch server through a listener registered
 * before each test. Reply messages are kept as text in mReceived, while error-event messages and
 * "close" go to mEvents. One test checks that a reply longer than the read buffer arrives whole
 * after a restart; the other checks that a request written while the connection is down reaches
 * the server once it reconnects.
 */
package com.miroro.udriver.network;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miroro.udriver.Messages.DetailsNoticeRequest;
import com.miroro.udriver.Messages.DetailsNoticeResponse;
import com.miroro.udriver.StandInTest;

import org.junit.Before;
import org.junit.Test;

import java.nio.channels.Selector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TmobileSocketTest extends StandInTest {
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private TmobileSocket mSocket;

    @Before
    public void listen() {
        mSocket = app.getTmobileSocket();
        mSocket.registerSocketListener(new SocketListener() {
            @Override
            public void onConnect(AbstractSocket socket) {
            }

            @Override
            public int onSelect(AbstractSocket socket, Selector selector) {
                return 0;
            }

            @Override
            public void onThrow(AbstractSocket socket, Throwable throwable) {
                mEvents.add(throwable.getMessage());
            }

            @Override
            public void onReceive(AbstractSocket socket, ProtocolMessage message) {
                mReceived.add(message.toString());
            }

            @Override
            public void onClose(AbstractSocket socket) {
                mEvents.add("close");
            }
        });
    }

    /**
     * Notes the count before writing, so the first message received after the request is taken as
     * its reply.
     */
    private DetailsNoticeResponse detail(long noticeCode) throws InterruptedException {
        int before = mReceived.size();
        mSocket.write(new ProtocolMessage(new Gson().toJson(new DetailsNoticeRequest(1, noticeCode))).toBytes());
        waitFor(() -> mReceived.size() > before);
        return new Gson().fromJson(mReceived.get(before), DetailsNoticeResponse.class);
    }

    @Test
    public void aRequestGetsItsReplyWhateverItsLength() throws Exception {
        assertEquals("눈길 안전운행 바랍니다.", detail(1002).getContent());

        // A reply longer than the socket's read buffer comes whole.
        String longContent = "공지".repeat(20000);
        restart(data -> data.getAsJsonArray("notices").get(0).getAsJsonObject().addProperty("content", longContent));
        // Waits for the reconnect before asking, so the request goes to the restarted server,
        // whose first notice, code 1001, now holds the long content.
        waitFor(() -> mEvents.contains("reconnected"));
        assertEquals(longContent, detail(1001).getContent());
    }

    @Test
    public void aDroppedConnectionComesBackAndSendsWhatWasWrittenMeanwhile() throws Exception {
        // A reply first, so the stand-in has taken the connection that it then drops.
        detail(1002);
        // Emptied so that request(5031) below can only match the request written during the
        // outage.
        server.received.clear();
        server.dropConnections();
        waitFor(() -> mEvents.contains("close"));
        // Written after "close" and before "reconnected", while there is no connection.
        mSocket.write(new ProtocolMessage(new Gson().toJson(new DetailsNoticeRequest(1, 2001))).toBytes());

        waitFor(() -> mEvents.contains("reconnected"));
        JsonObject request = request(5031);
        assertEquals(2001, request.get("noticeCode").getAsLong());
        // Two replies: the one to the first request and the one to the request held during the
        // outage.
        waitFor(() -> mReceived.size() == 2);
    }
}

/*
 * Answers JSON requests over a length-prefixed TCP protocol and logs HTTP crash reports, with one
 * thread per connection feeding answer. answer is synchronized because mOfferedTo and mAllocated
 * change as orders move through the flow. An order in either set drops out of the 5011 list. A
 * 5091 offer reserves it for one driver, and only that driver's 5101 confirm counts. A refusal or
 * timeout releases the order back to the list, while an acceptance moves it to mAllocated until
 * the process ends.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for the dispatch server, which cannot be had here. It speaks the app's TCP protocol
 * (frames of a 4-byte big-endian length and UTF-8 JSON) and serves the HTTP endpoint
 * ReportUncaughtException beside it. Every answer is computed from its data file and the request,
 * and the state of the orders is kept while it runs. Everything it receives is printed and kept in
 * {@link #received}.
 *
 * Run: dispatch.DispatchServer [port [httpPort [dataFile]]], by default 9100, 9101 (the app's
 * default settings) and stubs/dispatch/data.json.
 */
public class DispatchServer implements Closeable {
    private static final int NOTICES_PER_PAGE = 20;

    /** Every request and report received, in order. */
    public final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

    private final JsonObject mData;
    private final JsonObject mSettings;
    private final Map<Integer, JsonObject> mOrders = new LinkedHashMap<>();
    /** orderSheetSEQ of each order on offer, and the driver it is offered to. */
    private final Map<Integer, Integer> mOfferedTo = new HashMap<>();
    private final Set<Integer> mAllocated = new HashSet<>();
    private final ServerSocket mServer;
    private final HttpServer mHttp;
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();

    public DispatchServer(JsonObject data, int port, int httpPort) throws IOException {
        mData = data;
        mSettings = data.getAsJsonObject("settings");
        for (JsonElement order : data.getAsJsonArray("orders")) {
            mOrders.put(order.getAsJsonObject().get("orderSheetSEQ").getAsInt(), order.getAsJsonObject());
        }
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress("127.0.0.1", port));
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        mHttp.createContext("/ReportUncaughtException", exchange -> {
            JsonObject report = new JsonObject();
            report.addProperty("path", exchange.getRequestURI().getPath());
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                String[] pair = field.split("=", 2);
                report.addProperty(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            log(report);
            byte[] body = result(0, 1, "logged").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mHttp.start();
        new Thread(this::accept, "dispatch-accept").start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9101;
        String file = args.length > 2 ? args[2] : "stubs/dispatch/data.json";
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
        new DispatchServer(data, port, httpPort);
        System.out.println("dispatch stand-in on 127.0.0.1:" + port + ", HTTP on 127.0.0.1:" + httpPort);
    }

    /** Cuts every connection, as a network failure would; the app connects again. */
    public void dropConnections() throws IOException {
        for (Socket client : mClients) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        mHttp.stop(0);
        dropConnections();
    }

    private void log(JsonObject message) {
        System.out.println("received: " + message);
        received.add(message);
    }

    private void accept() {
        try {
            while (true) {
                Socket client = mServer.accept();
                mClients.add(client);
                new Thread(() -> serve(client), "dispatch-client").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket client) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()))) {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                JsonObject request = JsonParser.parseString(new String(frame, StandardCharsets.UTF_8)).getAsJsonObject();
                log(request);
                JsonObject reply = answer(request);
                if (reply != null) {
                    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            mClients.remove(client);
        }
    }

    private synchronized JsonObject answer(JsonObject request) {
        int driverCode = request.has("driverCode") ? request.get("driverCode").getAsInt() : 0;
        switch (request.get("type").getAsInt()) {
            case 5021:
                return notices(request.get("category").getAsInt(), request.get("page").getAsInt());
            case 5031:
                return noticeDetail(request.get("noticeCode").getAsLong());
            case 5011:
                return orderList();
            case 5091:
                return offer(request.get("orderSheetSEQ").getAsInt(), driverCode);
            case 5101:
                return confirm(request, driverCode);
            case 5221:
                return fieldOrder(request, driverCode);
            case 5391:
                return marketingWork(request.get("workType").getAsInt());
            default:    // 5111 and anything else is only logged
                return null;
        }
    }

    private JsonObject notices(int category, int page) {
        List<JsonObject> notices = new ArrayList<>();
        for (JsonElement notice : mData.getAsJsonArray("notices")) {
            if (notice.getAsJsonObject().get("category").getAsInt() == category) {
                notices.add(notice.getAsJsonObject());
            }
        }
        notices.sort(Comparator.comparing((JsonObject notice) -> notice.get("date").getAsString()).reversed());
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * NOTICES_PER_PAGE; i >= 0 && i < Math.min(notices.size(), page * NOTICES_PER_PAGE); i++) {
            JsonObject item = notices.get(i).deepCopy();
            item.remove("content");
            list.add(item);
        }
        JsonObject reply = reply(5022);
        reply.addProperty("category", category);
        reply.add("notices", list);
        return reply;
    }

    private JsonObject noticeDetail(long code) {
        JsonObject reply = reply(5032);
        reply.addProperty("noticeCode", code);
        reply.addProperty("deleteYN", 1);
        for (JsonElement notice : mData.getAsJsonArray("notices")) {
            if (notice.getAsJsonObject().get("code").getAsLong() == code) {
                reply.addProperty("deleteYN", 0);
                reply.add("content", notice.getAsJsonObject().get("content"));
            }
        }
        return reply;
    }

    private JsonObject orderList() {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, JsonObject> order : mOrders.entrySet()) {
            if (!mOfferedTo.containsKey(order.getKey()) && !mAllocated.contains(order.getKey())) {
                JsonObject item = order.getValue().deepCopy();
                item.remove("offer");
                item.remove("customerPhone");
                list.add(item);
            }
        }
        JsonObject reply = reply(5012);
        reply.add("orderSheets", list);
        return reply;
    }

    private JsonObject offer(int seq, int driverCode) {
        JsonObject order = mOrders.get(seq);
        if (order == null || mOfferedTo.containsKey(seq) || mAllocated.contains(seq)) {
            return orderList();
        }
        mOfferedTo.put(seq, driverCode);
        JsonObject offer = order.getAsJsonObject("offer").deepCopy();
        for (String key : new String[]{"orderSheetWorkDate", "orderSheetSEQ", "startPOIName", "charge", "distance",
                "companyType", "companyTypeTextColor"}) {
            offer.add(key, order.get(key));
        }
        offer.addProperty("type", 5100);
        offer.addProperty("driverID", driverID(driverCode));
        offer.addProperty("allocationMethod", 0);
        offer.addProperty("isAllocationTime", System.currentTimeMillis());
        offer.add("allocationConfirmWaitMilliseconds", mSettings.get("waitMilliseconds"));
        offer.add("countDown", mSettings.get("countDown"));
        offer.addProperty("chargeText", String.format("%,d원", order.get("charge").getAsInt()));
        return offer;
    }

    private JsonObject confirm(JsonObject request, int driverCode) {
        int seq = request.get("orderSheetSEQ").getAsInt();
        Integer offeredTo = mOfferedTo.get(seq);
        if (offeredTo == null || offeredTo != driverCode) {
            return result(5102, 0, "이미 배차된 오더입니다.");
        }
        mOfferedTo.remove(seq);
        if (request.get("allocationConfirmYN").getAsInt() != 1) {
            return result(5102, 0, request.get("allocationConfirmMethod").getAsInt() == 1
                    ? "응답 시간이 지나 오더가 반납되었습니다." : "배차를 거부했습니다.");
        }
        mAllocated.add(seq);
        JsonObject order = mOrders.get(seq);
        JsonObject reply = result(5102, 1, "배차되었습니다.");
        reply.add("autoDialMilliseconds", mSettings.get("autoDialMilliseconds"));
        return withSMS(reply, order.get("customerPhone").getAsString(), "[UDriver] " + driverID(driverCode)
                + " 기사가 " + order.get("startPOIName").getAsString() + "(으)로 갑니다.");
    }

    private JsonObject fieldOrder(JsonObject request, int driverCode) {
        String number = request.get("customerContract").getAsString().replaceAll("[\\s().-]", "");
        if (!number.matches("\\d{9,11}")) {
            return result(5222, 0, "고객 전화번호를 정확히 입력해 주세요.");
        }
        JsonObject reply = result(5222, 1, "현장접수되었습니다.");
        reply.add("driverCondition", mSettings.get("fieldOrderCondition"));
        return withSMS(reply, number, "[UDriver] " + driverID(driverCode) + " 기사가 현장접수했습니다. "
                + request.get("address").getAsString());
    }

    private JsonObject marketingWork(int workType) {
        if (workType != 1) {
            return result(5392, 0, "처리할 수 없는 요청입니다.");
        }
        JsonObject reply = result(5392, 1, "홍보대기를 종료했습니다.");
        reply.add("driverCondition", mSettings.get("marketingEndCondition"));
        return reply;
    }

    private String driverID(int driverCode) {
        JsonElement id = mData.getAsJsonObject("drivers").get(String.valueOf(driverCode));
        return id == null ? "" : id.getAsString();
    }

    private static JsonObject reply(int type) {
        JsonObject reply = new JsonObject();
        reply.addProperty("type", type);
        return reply;
    }

    private static JsonObject result(int type, int successYN, String message) {
        JsonObject reply = reply(type);
        reply.addProperty("successYN", successYN);
        reply.addProperty("successYNMessage", message);
        return reply;
    }

    private static JsonObject withSMS(JsonObject reply, String phone, String sms) {
        JsonArray list = new JsonArray();
        list.add(sms);
        reply.addProperty("shareSMS", 1);
        reply.addProperty("receivePhoneNumber", phone);
        reply.add("allocationSMSList", list);
        return reply;
    }
}

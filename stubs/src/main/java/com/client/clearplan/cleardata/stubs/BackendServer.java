// Stands in for the app's two HTTP backends (cleardata.backend.url: /agent/..., and
// cleardata.rdnsync.url: /sync/cd-sync), which cannot be reached from here: one loopback server
// (JDK com.sun.net.httpserver) that does their work on the app's own request classes.
package com.client.clearplan.cleardata.stubs;

import com.client.clearplan.cleardata.objects.cleardata.MultiSignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.RelatedAppointmentRequest;
import com.client.clearplan.cleardata.objects.cleardata.SignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.UpdateRDNDispositionRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class BackendServer {
    private final Gson gson = new Gson();
    private final Supplier<Map<String, Object>> data;
    /** token -> the SignatureRequest or MultiSignatureRequest it was issued for. */
    private final Map<String, Object> signatureRequests = new ConcurrentHashMap<>();
    /** RDN case id -> last disposition recorded for it. */
    private final Map<String, String> dispositions = new ConcurrentHashMap<>();
    private HttpServer server;

    /** @param data gives the database's whole {@code data} tree: company -> {releases, property, ...}. */
    public BackendServer(Supplier<Map<String, Object>> data) {
        this.data = data;
    }

    /** Starts on a free loopback port; returns the base URL, e.g. {@code http://127.0.0.1:41234/}. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The request stored under a token: a SignatureRequest or a MultiSignatureRequest; null if none. */
    public Object getSignatureRequest(String token) {
        return signatureRequests.get(token);
    }

    public String getDisposition(String caseId) {
        return dispositions.get(caseId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, null);
            } else if (isEmpty(ex.getRequestHeaders().getFirst("x-api-key"))) {
                reply(ex, 401, null);
            } else if (path.equals("/agent/postSignatureRequest")) {
                SignatureRequest req = read(ex, SignatureRequest.class);
                issueToken(ex, req, hasForm(req));
            } else if (path.equals("/agent/postMultiSignatureRequest")) {
                MultiSignatureRequest req = read(ex, MultiSignatureRequest.class);
                boolean valid = req.vins != null && req.vins.stream()
                        .filter(Objects::nonNull).flatMap(List::stream).anyMatch(this::hasForm);
                issueToken(ex, req, valid);
            } else if (path.equals("/agent/relatedAppointments")) {
                RelatedAppointmentRequest req = read(ex, RelatedAppointmentRequest.class);
                reply(ex, 200, Map.of("vins", relatedVins(req)));
            } else if (path.equals("/sync/cd-sync")) {
                UpdateRDNDispositionRequest req = read(ex, UpdateRDNDispositionRequest.class);
                if (isEmpty(req.case_id) || isEmpty(req.disposition) || isEmpty(req.vin)) {
                    reply(ex, 400, null);
                } else {
                    dispositions.put(req.case_id, req.disposition);
                    reply(ex, 202, null);
                }
            } else {
                reply(ex, 404, null);
            }
        } catch (JsonParseException e) { // empty or unreadable JSON body
            reply(ex, 400, null);
        } finally {
            ex.close();
        }
    }

    private void issueToken(HttpExchange ex, Object request, boolean valid) throws IOException {
        if (!valid) {
            reply(ex, 400, null);
            return;
        }
        String token = UUID.randomUUID().toString();
        signatureRequests.put(token, request);
        reply(ex, 200, Map.of("token", token));
    }

    private boolean hasForm(SignatureRequest r) {
        return r != null && !isEmpty(r.vin) && r.forms != null && !r.forms.isEmpty();
    }

    /** The vins of the records on the request's lot at its scheduled time, the request's own vin first. */
    private List<String> relatedVins(RelatedAppointmentRequest req) {
        List<String> vins = new ArrayList<>();
        if (req.vin != null) vins.add(req.vin);
        String kind = "property".equals(req.apptType) ? "property" : "releases";
        for (Object company : data.get().values()) {
            if (!(company instanceof Map<?, ?> c) || !(c.get(kind) instanceof Map<?, ?> records)) continue;
            for (Object value : records.values()) {
                if (value instanceof Map<?, ?> r && r.get("vin") != null && !vins.contains(r.get("vin").toString())
                        && Objects.equals(req.scheduled, str(r.get("scheduled"))) && Objects.equals(req.lotId, str(r.get("lot")))) {
                    vins.add(r.get("vin").toString());
                }
            }
        }
        return vins;
    }

    private <T> T read(HttpExchange ex, Class<T> type) {
        T value = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), type);
        if (value == null) throw new JsonParseException("empty body");
        return value;
    }

    private void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        if (body != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}

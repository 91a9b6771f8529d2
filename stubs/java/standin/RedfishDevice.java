/*
 * Stand-in for a server's management controller (a Redfish device): a small HTTPS server that serves the
 * Redfish tree of stubs/redfish-mockup.json (URI to resource) with basic auth or session tokens, merges
 * PATCH bodies, adds members on POST to a collection, removes them on DELETE and carries out the actions
 * the plug-in sends. Usage: RedfishDevice PORT [USER PASSWORD]
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RedfishDevice {
    static final ObjectMapper mapper = new ObjectMapper();
    private static SSLContext ssl;
    /** The Redfish tree: URI to resource. */
    public final ObjectNode tree;
    private final String user, password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpsServer server;

    public RedfishDevice(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        tree = (ObjectNode) mapper.readTree(new File(System.getProperty("mockup", "stubs/redfish-mockup.json")));
    }

    public static void main(String[] args) throws Exception {
        RedfishDevice d = new RedfishDevice(args.length > 2 ? args[1] : "admin", args.length > 2 ? args[2] : "password");
        System.out.println("Redfish device stand-in on https://127.0.0.1:" + d.start(Integer.parseInt(args[0])));
    }

    /** Starts on the port (0: any free one) and answers the port. */
    public int start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                reply(x, 500, mapper.createObjectNode().put("error", String.valueOf(e)));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A self-signed key, made once with keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (ssl == null) {
            File store = File.createTempFile("device", ".p12");
            store.delete();
            store.deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "device",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        return ssl;
    }

    private synchronized void handle(HttpExchange x) throws Exception {
        String uri = x.getRequestURI().getPath().replaceAll("/+$", "");
        String method = x.getRequestMethod();
        byte[] raw = x.getRequestBody().readAllBytes();
        JsonNode body = raw.length == 0 ? mapper.createObjectNode() : mapper.readTree(raw);
        JsonNode res = tree.get(uri);
        if (method.equals("POST") && uri.endsWith("/SessionService/Sessions")) {
            if (!user.equals(body.path("UserName").asText()) || !password.equals(body.path("Password").asText())) {
                reply(x, 401, null);
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            x.getResponseHeaders().add("X-Auth-Token", token);
            // Real Redfish services also send a Location header naming the new session; this one
            // answers with the X-Auth-Token header and the session body only.
            reply(x, 201, addMember(uri, mapper.createObjectNode().put("UserName", user)));
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        if (!basic.equals(auth) && !tokens.contains(String.valueOf(x.getRequestHeaders().getFirst("X-Auth-Token")))) {
            reply(x, 401, null);
            return;
        }
        if (method.equals("POST") && uri.contains("/Actions/")) {
            action(x, uri, body);
        } else if (res == null) {
            reply(x, 404, null);
        } else if (method.equals("GET")) {
            reply(x, 200, res);
        } else if (method.equals("PATCH")) {
            // No check for read-only or unknown properties is made here, where a Redfish service
            // answers such a PATCH with an error status.
            merge((ObjectNode) res, body);
            reply(x, 200, res);
        } else if (method.equals("POST") && res.has("Members")) {
            // The new member comes back with 201 but no Location header, which Redfish requires
            // for a created resource.
            reply(x, 201, addMember(uri, (ObjectNode) body));
        } else if (method.equals("DELETE")) {
            // Deleting a session here leaves its token in tokens, so the token still
            // authenticates, whereas deleting a Redfish session ends it.
            tree.remove(uri);
            String parent = uri.substring(0, uri.lastIndexOf('/'));
            ArrayNode members = (ArrayNode) tree.path(parent).path("Members");
            for (int i = members.size() - 1; i >= 0; i--) {
                if (uri.equals(members.get(i).path("@odata.id").asText())) {
                    members.remove(i);
                }
            }
            reply(x, 204, null);
        } else {
            reply(x, 405, null);
        }
    }

    /** Carries out an action the resource offers; one with no effect here keeps its last body at its URI. */
    private void action(HttpExchange x, String uri, JsonNode body) throws Exception {
        String owner = uri.substring(0, uri.indexOf("/Actions/"));
        ObjectNode res = (ObjectNode) tree.get(owner);
        if (res == null || !res.path("Actions").findValuesAsText("target").contains(uri)) {
            reply(x, 404, null);
            return;
        }
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        switch (name) {
            case "ComputerSystem.Reset":
                String type = body.path("ResetType").asText();
                // Any ResetType other than ForceOff or GracefulShutdown, even an undefined one,
                // turns the system on at once; a Redfish service rejects values outside its
                // allowable list.
                res.put("PowerState", type.equals("ForceOff") || type.equals("GracefulShutdown") ? "Off" : "On");
                break;
            case "VirtualMedia.InsertMedia":
                res.put("Image", body.path("Image").asText()).put("Inserted", true);
                break;
            case "VirtualMedia.EjectMedia":
                res.putNull("Image").put("Inserted", false);
                break;
            case "UpdateService.SimpleUpdate":
                // No image is fetched: the task is created already Completed at 100 percent.
                ObjectNode task = mapper.createObjectNode().put("TaskState", "Completed").put("PercentComplete", 100);
                task.putArray("Messages").addObject().put("Message", "Updated from " + body.path("ImageURI").asText());
                reply(x, 202, addMember("/redfish/v1/TaskService/Tasks", task));
                return;
            default:
                // Any other offered action has no effect beyond storing its body, and still
                // answers 204.
                tree.set(uri, body);
        }
        reply(x, 204, null);
    }

    private ObjectNode addMember(String collection, ObjectNode member) {
        ArrayNode members = (ArrayNode) tree.path(collection).path("Members");
        String id = String.valueOf(members.size() + 1);
        while (tree.has(collection + "/" + id)) {
            id = id + "1";
        }
        member.put("@odata.id", collection + "/" + id).put("Id", id);
        tree.set(collection + "/" + id, member);
        members.addObject().put("@odata.id", collection + "/" + id);
        return member;
    }

    /** Merges a PATCH body into the resource; array elements merge by position. */
    private static void merge(JsonNode target, JsonNode patch) {
        patch.fields().forEachRemaining(f -> {
            JsonNode old = target.get(f.getKey());
            if (old != null && old.isContainerNode() && f.getValue().isContainerNode() && old.getNodeType() == f.getValue().getNodeType()) {
                if (old.isArray()) {
                    for (int i = 0; i < f.getValue().size() && i < old.size(); i++) {
                        merge(old.get(i), f.getValue().get(i));
                    }
                } else {
                    merge(old, f.getValue());
                }
            } else {
                ((ObjectNode) target).set(f.getKey(), f.getValue());
            }
        });
    }

    private static void reply(HttpExchange x, int status, JsonNode body) throws java.io.IOException {
        byte[] out = body == null ? new byte[0] : body.toString().getBytes();
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(status, body == null ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }
}

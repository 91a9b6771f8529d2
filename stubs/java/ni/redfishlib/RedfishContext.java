/* Replacement for the host's Redfish library: speaks Redfish over HTTPS with java.net.http and Jackson. */
package ni.redfishlib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.api.helpers.BootOptions;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

public class RedfishContext {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "redfish");
        t.setDaemon(true);
        return t;
    });

    private String address = "", user = "", password = "", port = "443";
    private int timeout = 15;
    private boolean authenticate;
    private HttpClient client;
    private volatile boolean sessionLogin;
    private volatile String token;
    private final Map<String, String> uriUnderRoot = new ConcurrentHashMap<>();
    /** What the connected service offers: feature name to the URI that serves it. */
    private final Map<String, String> features = new ConcurrentHashMap<>();
    private final Map<RedfishSpiderConfig.ConfigCategory, Integer> counts = new ConcurrentHashMap<>();

    public void setNodePropertiesHTTPS(Properties p) {
        address = p.getProperty(EntityProperty.HTTPS_ADDRESS.toString(), "");
        port = p.getProperty(EntityProperty.HTTPS_PORT.toString(), "443");
        user = p.getProperty(EntityProperty.HTTP_BASIC_USER.toString(), "");
        password = p.getProperty(EntityProperty.HTTP_BASIC_PASSWORD.toString(), "");
        timeout = Integer.parseInt(p.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "15"));
        authenticate = Boolean.parseBoolean(p.getProperty(EntityProperty.AUTHENTICATE_ENTITY.toString(), "false"));
        client = null;
        token = null;
    }

    public Map<String, String> getUriUnderRoot() {
        return uriUnderRoot;
    }

    public Object getFeatureConfig(String name) {
        return features.get(name);
    }

    public int getConfigurationCount(RedfishSpiderConfig.ConfigCategory category) {
        return counts.getOrDefault(category, 0);
    }

    public void enableSessionLogin() {
        sessionLogin = true;
    }

    public void disconnect() {
        uriUnderRoot.clear();
        features.clear();
        counts.clear();
        sessionLogin = false;
        token = null;
    }

    /** Reads the service root and learns what the service offers, then answers true. */
    public void connect(NodeCommEventHandler h, int retry) {
        async(h, () -> {
            disconnect();
            JsonNode root = request("GET", "/redfish/v1", null);
            root.fields().forEachRemaining(f -> {
                if (f.getValue().has("@odata.id")) {
                    uriUnderRoot.put(f.getKey(), f.getValue().get("@odata.id").asText());
                }
            });
            learn();
            return true;
        });
    }

    private void learn() throws Exception {
        JsonNode system = first("Systems");
        if (system != null) {
            feature("SYSTEM", system.path("@odata.id").asText());
            feature("POWER_ACTION", system.at("/Actions/#ComputerSystem.Reset/target").asText(null));
            count(RedfishSpiderConfig.ConfigCategory.HEALTH, system.has("Status"));
            for (String part : new String[] {"Processors", "Memory", "Storage"}) {
                count(RedfishSpiderConfig.ConfigCategory.INVENTORY, system.has(part));
            }
        }
        JsonNode chassis = first("Chassis");
        if (chassis != null) {
            feature("CHASSIS", chassis.path("@odata.id").asText());
            count(RedfishSpiderConfig.ConfigCategory.HEALTH, chassis.has("Status"));
            feature("THERMAL", link(chassis, "Thermal"));
            String powerUri = link(chassis, "Power");
            if (powerUri != null) {
                feature("POWER_URI", powerUri);
                JsonNode control = request("GET", powerUri, null).path("PowerControl").path(0);
                feature("POWER", control.has("PowerMetrics") ? powerUri : null);
                feature("INSTANT_POWER", control.has("PowerConsumedWatts") ? powerUri : null);
                feature("POWER_LIMIT", control.has("PowerLimit") ? powerUri : null);
            }
        }
        JsonNode manager = first("Managers");
        if (manager != null) {
            feature("MANAGER", manager.path("@odata.id").asText());
            for (JsonNode media : members(link(manager, "VirtualMedia"))) {
                if (media.path("MediaTypes").toString().contains("\"CD\"")) {
                    feature("MOUNT_ISO", media.path("@odata.id").asText());
                }
            }
            for (JsonNode log : members(link(manager, "LogServices"))) {
                String entries = link(log, "Entries");
                count(RedfishSpiderConfig.ConfigCategory.SELLOG, entries != null);
                if (entries != null) {
                    features.putIfAbsent("SEL", entries);
                }
            }
        }
        JsonNode update = get(uriUnderRoot.get("UpdateService"));
        if (update != null) {
            JsonNode action = update.at("/Actions/#UpdateService.SimpleUpdate");
            count(RedfishSpiderConfig.ConfigCategory.SIMPLEUPDATE, action.has("target"));
            feature("SIMPLEUPDATE", action.path("target").asText(null));
            feature("FIRMWARE_INVENTORY", link(update, "FirmwareInventory"));
        }
        JsonNode telemetry = get(uriUnderRoot.get("TelemetryService"));
        if (telemetry != null) {
            for (JsonNode report : members(link(telemetry, "MetricReports"))) {
                feature(report.path("Id").asText(), report.path("@odata.id").asText());
            }
        }
    }

    /** The spider: follows childList from nodeURI and answers one ObjectNode of values per resource reached. */
    public void getCustomizedData(NodeCommEventHandler h, RedfishConfigBlock block) {
        async(h, () -> {
            List<String> uris = List.of(block.nodeURI);
            String[] levels = block.childList.isEmpty() ? new String[0] : block.childList.split("%", -1);
            String[] filters = block.childFilterList.split("%", -1);
            for (int i = 0; i < levels.length; i++) {
                List<String> next = new ArrayList<>();
                for (String uri : uris) {
                    JsonNode level = request("GET", uri, null).path(levels[i]);
                    Iterable<JsonNode> children = level.isArray() ? level : List.of(level);
                    for (JsonNode child : children) {
                        String childUri = child.path("@odata.id").asText(null);
                        String filter = i < filters.length ? filters[i] : "";
                        if (childUri != null && (filter.isEmpty()
                                || RedfishSpiderEngine.parseFilter(request("GET", childUri, null), filter))) {
                            next.add(childUri);
                        }
                    }
                }
                uris = next;
            }
            List<ObjectNode> ret = new ArrayList<>();
            for (String uri : uris) {
                JsonNode res = request("GET", uri, null);
                if (!RedfishSpiderEngine.parseFilter(res, block.valuesFilter)) {
                    continue;
                }
                ObjectNode item = mapper.createObjectNode();
                block.values.forEach((name, path) -> {
                    JsonNode v = RedfishSpiderEngine.at(res, path);
                    if (v != null) {
                        item.put(name, v.asText());
                    }
                });
                ret.add(item);
            }
            return ret;
        });
    }

    public void checkMountISOCapability(NodeCommEventHandler h, NodeCapabilities caps) {
        if (features.containsKey("MOUNT_ISO")) {
            caps.addCapability(NodeCapabilityType.REDFISH_MOUNT_ISO);
        }
        h.handleEvent(caps, null);
    }

    public void getPowerOnState(NodeCommEventHandler h, boolean tmm3) {
        async(h, this::readPowerState);
    }

    public void setPowerOnOffState(NodeCommEventHandler h, SystemOnStatusData status, String action) {
        String resetType = action.equals("PowerOn") ? "On" : action.equals("SoftPowerOff") ? "GracefulShutdown" : "ForceOff";
        async(h, () -> {
            reset(resetType);
            return readPowerState();
        });
    }

    public void setGracefulRestart(NodeCommEventHandler h) {
        async(h, () -> {
            reset("GracefulRestart");
            return readPowerState();
        });
    }

    private SystemOnStatusData readPowerState() throws Exception {
        SystemOnStatusData ret = new SystemOnStatusData();
        ret.isSystemOn = "On".equals(request("GET", need("SYSTEM"), null).path("PowerState").asText());
        return ret;
    }

    private void reset(String resetType) throws Exception {
        request("POST", need("POWER_ACTION"), mapper.createObjectNode().put("ResetType", resetType));
    }

    public void getPowerMeasurement(NodeCommEventHandler h) {
        async(h, () -> {
            JsonNode control = powerControl();
            JsonNode metrics = control.path("PowerMetrics");
            PowerMeasurementData ret = new PowerMeasurementData();
            ret.currentValue = control.path("PowerConsumedWatts").asInt(-1);
            ret.minValue = metrics.path("MinConsumedWatts").asInt(-1);
            ret.maxValue = metrics.path("MaxConsumedWatts").asInt(-1);
            ret.avgValue = metrics.path("AverageConsumedWatts").asInt(-1);
            return ret;
        });
    }

    public void getInstantPowerData(NodeCommEventHandler h) {
        async(h, () -> powerControl().path("PowerConsumedWatts").asInt());
    }

    private JsonNode powerControl() throws Exception {
        return request("GET", need("POWER_URI"), null).path("PowerControl").path(0);
    }

    public void getLenovoSubsystemPowerMeasurement(NodeCommEventHandler h, String reportId, AtomicLong lastTimeStamp, int count) {
        async(h, () -> aggregateReport(reportId, lastTimeStamp, count));
    }

    public void getDynamicCupsData(NodeCommEventHandler h, AtomicLong lastTimeStamp, int count) {
        async(h, () -> aggregateReport("DYNAMIC_CUPS", lastTimeStamp, count));
    }

    /** Min, max, average and newest of the newest count samples of a metric report taken after lastTimeStamp. */
    private PowerMeasurementData aggregateReport(String reportId, AtomicLong lastTimeStamp, int count) throws Exception {
        List<long[]> samples = new ArrayList<>();
        for (JsonNode v : request("GET", need(reportId), null).path("MetricValues")) {
            long time = OffsetDateTime.parse(v.path("Timestamp").asText()).toInstant().toEpochMilli();
            if (time > lastTimeStamp.get()) {
                samples.add(new long[] {time, Math.round(v.path("MetricValue").asDouble())});
            }
        }
        samples.sort(Comparator.comparingLong(s -> s[0]));
        if (count > 0 && samples.size() > count) {
            samples = samples.subList(samples.size() - count, samples.size());
        }
        PowerMeasurementData ret = new PowerMeasurementData();
        ret.currentValue = ret.minValue = ret.maxValue = ret.avgValue = -1;
        if (samples.isEmpty()) {
            return ret;
        }
        long sum = 0;
        for (long[] s : samples) {
            sum += s[1];
            ret.minValue = ret.minValue == -1 ? (int) s[1] : Math.min(ret.minValue, (int) s[1]);
            ret.maxValue = Math.max(ret.maxValue, (int) s[1]);
        }
        long[] newest = samples.get(samples.size() - 1);
        ret.avgValue = (int) (sum / samples.size());
        ret.currentValue = (int) newest[1];
        lastTimeStamp.set(newest[0]);
        return ret;
    }

    public void getThermalMeasurement(NodeCommEventHandler h) {
        async(h, () -> {
            for (JsonNode t : request("GET", need("THERMAL"), null).path("Temperatures")) {
                if ("Intake".equals(t.path("PhysicalContext").asText())) {
                    return t.path("ReadingCelsius").asInt();
                }
            }
            throw new PluginOperationFailedException("no inlet temperature");
        });
    }

    public void getPowerLimit(NodeCommEventHandler h) {
        async(h, () -> {
            JsonNode control = powerControl();
            ObjectNode ret = mapper.createObjectNode();
            ret.set("MaxPowerLimit", control.get("PowerCapacityWatts"));
            ret.set("CurPowerLimit", control.path("PowerLimit").get("LimitInWatts"));
            return List.of(ret);
        });
    }

    public void setPowerLimit(NodeCommEventHandler h, boolean enable, Integer limit) {
        async(h, () -> {
            ObjectNode control = mapper.createObjectNode();
            control.putObject("PowerLimit").put("LimitInWatts", enable ? limit : null);
            ObjectNode body = mapper.createObjectNode();
            body.putArray("PowerControl").add(control);
            request("PATCH", need("POWER_URI"), body);
            return null;
        });
    }

    public void setLocationInfo(NodeCommEventHandler h, String dataCenter, String room, String aisle, String rack, String slot) {
        async(h, () -> {
            ObjectNode body = mapper.createObjectNode();
            ObjectNode location = body.putObject("Location");
            location.putObject("PostalAddress").put("Building", dataCenter).put("Room", room);
            location.putObject("Placement").put("Row", aisle).put("Rack", rack).put("RackOffset", Integer.parseInt(slot));
            request("PATCH", need("CHASSIS"), body);
            return null;
        });
    }

    /** Name, Health and State of the system, chassis, manager and their parts. */
    public void getHealthData(NodeCommEventHandler h) {
        async(h, () -> {
            List<JsonNode> parts = new ArrayList<>();
            for (String key : new String[] {"SYSTEM", "CHASSIS", "MANAGER"}) {
                JsonNode res = get(features.get(key));
                if (res != null) {
                    parts.add(res);
                }
            }
            if (!parts.isEmpty()) {
                parts.addAll(members(link(parts.get(0), "Processors")));
            }
            JsonNode power = get(features.get("POWER_URI"));
            JsonNode thermal = get(features.get("THERMAL"));
            if (power != null) {
                power.path("PowerSupplies").forEach(parts::add);
            }
            if (thermal != null) {
                thermal.path("Fans").forEach(parts::add);
            }
            List<JsonNode> ret = new ArrayList<>();
            for (JsonNode part : parts) {
                if (part.has("Status")) {
                    ret.add(mapper.createObjectNode().put("Name", part.path("Name").asText())
                        .put("Health", part.at("/Status/Health").asText()).put("State", part.at("/Status/State").asText()));
                }
            }
            return ret;
        });
    }

    /** Processors, memory and drives, each with its type, name, maker, model and size. */
    public void getInventoryInformationMeasurement(NodeCommEventHandler h) {
        async(h, () -> {
            JsonNode system = request("GET", need("SYSTEM"), null);
            List<JsonNode> ret = new ArrayList<>();
            inventory(ret, "Processor", members(link(system, "Processors")), "TotalCores");
            inventory(ret, "Memory", members(link(system, "Memory")), "CapacityMiB");
            for (JsonNode storage : members(link(system, "Storage"))) {
                List<JsonNode> drives = new ArrayList<>();
                for (JsonNode d : storage.path("Drives")) {
                    drives.add(request("GET", d.path("@odata.id").asText(), null));
                }
                inventory(ret, "Drive", drives, "CapacityBytes");
            }
            return ret;
        });
    }

    private void inventory(List<JsonNode> ret, String type, List<JsonNode> items, String size) {
        for (JsonNode i : items) {
            ObjectNode item = mapper.createObjectNode().put("Type", type);
            for (String field : new String[] {"Name", "Manufacturer", "Model", size}) {
                item.set(field, i.get(field));
            }
            ret.add(item);
        }
    }

    public void getSelLogEntryList(NodeCommEventHandler h) {
        async(h, () -> selEntries(null, 0));
    }

    public void getTimeLimitedSelLogEntryList(NodeCommEventHandler h, ZonedDateTime end, Long rangeSec) {
        async(h, () -> selEntries(end, rangeSec));
    }

    /** The SEL entries, or those Created within rangeSec before end. */
    private List<JsonNode> selEntries(ZonedDateTime end, long rangeSec) throws Exception {
        List<JsonNode> ret = new ArrayList<>();
        for (JsonNode entry : members(need("SEL"))) {
            if (end != null) {
                ZonedDateTime created = ZonedDateTime.parse(entry.path("Created").asText());
                if (created.isAfter(end) || created.isBefore(end.minusSeconds(rangeSec))) {
                    continue;
                }
            }
            ret.add(entry);
        }
        return ret;
    }

    public void getEntityTimeStamp(NodeCommEventHandler h) {
        async(h, () -> ZonedDateTime.parse(request("GET", need("MANAGER"), null).path("DateTime").asText()));
    }

    public void getFirmwareInventoryList(NodeCommEventHandler h) {
        async(h, () -> {
            List<JsonNode> ret = new ArrayList<>();
            for (JsonNode fw : members(need("FIRMWARE_INVENTORY"))) {
                ret.add(mapper.createObjectNode().put("Name", fw.path("Name").asText())
                    .put("Version", fw.path("Version").asText()).put("Updateable", fw.path("Updateable").asBoolean()));
            }
            return ret;
        });
    }

    /** The transfer protocols that SimpleUpdate accepts. */
    public void getFirmwareUpdateParameters(NodeCommEventHandler h) {
        async(h, () -> {
            JsonNode update = request("GET", uriUnderRoot.get("UpdateService"), null);
            List<String> ret = new ArrayList<>();
            update.at("/Actions/#UpdateService.SimpleUpdate/TransferProtocol@Redfish.AllowableValues")
                .forEach(p -> ret.add(p.asText()));
            return ret;
        });
    }

    /** Posts SimpleUpdate with the tracked image URI, keeps the device's task in the tracking object and answers it. */
    public void postFirmwareSimpleUpdate(NodeCommEventHandler h, FirmwareSimpleUpdateTrackingIntf tracking) {
        async(h, () -> {
            JsonNode task = request("POST", need("SIMPLEUPDATE"), mapper.createObjectNode().put("ImageURI", tracking.getImageURI()));
            tracking.setTaskURI(task.path("@odata.id").asText());
            return tracking.getTaskURI();
        });
    }

    public void getFirmwareUpdateTask(NodeCommEventHandler h, FirmwareSimpleUpdateTrackingIntf tracking) {
        async(h, () -> {
            JsonNode task = request("GET", tracking.getTaskURI(), null);
            return mapper.createObjectNode().put("TaskState", task.path("TaskState").asText())
                .put("PercentComplete", task.path("PercentComplete").asInt());
        });
    }

    public void mountISO(NodeCommEventHandler h, String isoPath, boolean reset) {
        async(h, () -> {
            ObjectNode body = mapper.createObjectNode().put("Image", isoPath).put("Inserted", true);
            request("POST", mediaAction("InsertMedia"), body);
            if (reset) {
                reset("ForceRestart");
            }
            return true;
        });
    }

    public void unmountISO(NodeCommEventHandler h) {
        async(h, () -> {
            request("POST", mediaAction("EjectMedia"), mapper.createObjectNode());
            return true;
        });
    }

    private String mediaAction(String action) throws Exception {
        String target = request("GET", need("MOUNT_ISO"), null).at("/Actions/#VirtualMedia." + action + "/target").asText(null);
        if (target == null) {
            throw new PluginUnsupportedOperationException(action + " not supported");
        }
        return target;
    }

    /** Patches the boot override and answers the options read back. */
    public void setSystemBootOptions(NodeCommEventHandler h, BootOptions options) {
        async(h, () -> {
            ObjectNode body = mapper.createObjectNode();
            body.putObject("Boot").put("BootSourceOverrideEnabled", options.bootSourceOverrideEnabled)
                .put("BootSourceOverrideTarget", options.bootSourceOverrideTarget);
            request("PATCH", need("SYSTEM"), body);
            JsonNode boot = request("GET", need("SYSTEM"), null).path("Boot");
            BootOptions ret = new BootOptions();
            ret.bootSourceOverrideEnabled = boot.path("BootSourceOverrideEnabled").asText();
            ret.bootSourceOverrideTarget = boot.path("BootSourceOverrideTarget").asText();
            return ret;
        });
    }

    public String getManagerURI() {
        return features.get("MANAGER");
    }

    /** Sends a request and answers the requested keys of the reply as a HashMap. */
    public void sendRequest(NodeCommEventHandler h, String method, String uri, String payload, List<String> keys) {
        async(h, () -> {
            JsonNode reply = request(method, uri, payload == null ? null : mapper.readTree(payload));
            HashMap<String, String> ret = new HashMap<>();
            for (String key : keys) {
                if (reply.hasNonNull(key)) {
                    ret.put(key, reply.get(key).asText());
                }
            }
            return ret;
        });
    }

    private void async(NodeCommEventHandler h, Callable<Object> job) {
        pool.execute(() -> {
            Object ret;
            try {
                ret = job.call();
            } catch (Throwable e) {
                h.handleEvent(null, e);
                return;
            }
            h.handleEvent(ret, null);
        });
    }

    private void feature(String name, String uri) {
        if (uri != null) {
            features.put(name, uri);
        }
    }

    private void count(RedfishSpiderConfig.ConfigCategory category, boolean present) {
        if (present) {
            counts.merge(category, 1, Integer::sum);
        }
    }

    private String need(String feature) {
        String uri = features.get(feature);
        if (uri == null) {
            throw new PluginUnsupportedOperationException(feature + " not offered by " + address);
        }
        return uri;
    }

    private static String link(JsonNode res, String name) {
        return res == null ? null : res.path(name).path("@odata.id").asText(null);
    }

    private JsonNode first(String collection) throws Exception {
        List<JsonNode> all = members(uriUnderRoot.get(collection));
        return all.isEmpty() ? null : all.get(0);
    }

    /** The resources of a collection, read one by one where its Members are only links. */
    private List<JsonNode> members(String uri) throws Exception {
        List<JsonNode> ret = new ArrayList<>();
        JsonNode collection = get(uri);
        if (collection != null) {
            for (JsonNode m : collection.path("Members")) {
                ret.add(m.size() > 1 ? m : request("GET", m.path("@odata.id").asText(), null));
            }
        }
        return ret;
    }

    private JsonNode get(String uri) throws Exception {
        return uri == null ? null : request("GET", uri, null);
    }

    private synchronized HttpClient client() throws Exception {
        if (client == null) {
            HttpClient.Builder b = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout));
            if (!authenticate) {
                SSLContext ssl = SSLContext.getInstance("TLS");
                // The device's self-signed certificate is accepted unchecked.
                ssl.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) { }
                    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, null);
                b.sslContext(ssl);
            }
            client = b.build();
        }
        return client;
    }

    private String base() {
        return "https://" + (address.contains(":") ? "[" + address + "]" : address) + ":" + port;
    }

    private void login() throws Exception {
        String sessions = uriUnderRoot.getOrDefault("SessionService", "/redfish/v1/SessionService") + "/Sessions";
        ObjectNode body = mapper.createObjectNode().put("UserName", user).put("Password", password);
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(base() + sessions))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        token = r.headers().firstValue("X-Auth-Token").orElse(null);
    }

    JsonNode request(String method, String uri, JsonNode body) throws Exception {
        if (sessionLogin && token == null) {
            login();
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + uri))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        String session = token;
        if (session != null) {
            b.header("X-Auth-Token", session);
        } else {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
        }
        String reply = send(b).body();
        return reply.isBlank() ? mapper.createObjectNode() : mapper.readTree(reply);
    }

    private HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        HttpRequest req = b.header("Content-Type", "application/json").timeout(Duration.ofSeconds(timeout)).build();
        HttpResponse<String> r = client().send(req, HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() == 401) {
            throw new ni.asynchttplib.HttpAuthException(req.method() + " " + req.uri() + ": unauthorized");
        }
        if (r.statusCode() >= 400) {
            throw new IOException(req.method() + " " + req.uri() + ": HTTP " + r.statusCode());
        }
        return r;
    }
}

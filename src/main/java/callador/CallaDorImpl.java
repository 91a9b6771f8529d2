/*
 * Drives one managed node over Redfish. It keeps the node's address, credentials and timeout,
 * sends most monitoring, power, event and firmware requests to a per-instance RedfishContext, and
 * sends BIOS and firmware provisioning to a provisioning config shared by the whole class. Most
 * operations answer through a NodeCommEventHandler callback, and operations the platform lacks
 * report PluginUnsupportedOperationException through that callback instead of throwing. connect
 * starts discovery into savedRedfishProperties. getNodeSysInfo then matches those properties
 * against identify rules, and later capability, power-limit and event checks read the result.
 * Whole-platform power is sampled on one static executor shared by all instances and aggregated in
 * powerData until the next read resets it.
 */
package callador;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.api.constants.ProvisionResultCode;
import com.intel.dcm.api.helpers.BootOptions;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.ProvisioningMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.asynchttplib.AsyncRedfishCommands;
import ni.asynchttplib.Event;
import ni.asynchttplib.RedfishAttribute;
import ni.asynchttplib.RedfishConfigEntry;
import ni.asynchttplib.RedfishConfigItem;
import ni.ipmilib.utils.DcmEventsToFromIpmiSensorsMapping;
import ni.provisioning.sdptool.FwProvisioningConfig;
import ni.redfishlib.DiscoveryConfigBlock;
import ni.redfishlib.GetNodeSysInfoListenersCallbackHandler;
import ni.redfishlib.RedfishConfigBlock;
import ni.redfishlib.RedfishContext;
import ni.redfishlib.RedfishSpiderConfig;
import ni.redfishlib.RedfishSpiderEngine;
import ni.snmplib.SnmpTrapParser;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/*
 * Main class of the Redfish device plugin
*/
public class CallaDorImpl implements NodeMgmt, NodeMonitoring,
		NodeControl, ProvisioningMgmt {
	
	/**
	 * Starts every powerData field at -1, which this class uses to mean no sample yet, with the
	 * sample counter at zero. The same reset runs in schedulePowerMetricsTask and after each
	 * whole-platform read.
	 */
	public CallaDorImpl() {
		powerData = new PowerMeasurementData();
		synchronized(powerData){
			powerData.currentValue = powerData.avgValue = powerData.maxValue = powerData.minValue = -1;
			cycleCount = 0;
		}		
	}
	
	/**
	 * Seconds. It is copied into ESTIMATE_NETWORK_DELAY when the class loads, and
	 * setNodeProperties restores it when no REQUESTED_TIMEOUT is given.
	 */
	static int defaultTimeout = 15;
	/**
	 * Seconds per device metric interval for the CPU, memory and dynamic CUPS domains.
	 * setPowerSamplingPeriodEx divides the requested period by it, so 120 gives an aggregateCount
	 * of 4.
	 */
	static int LENOVO_METRICS_INTERVAL = 30;
	/**
	 * Per-node client that carries out nearly every device request. It is created with the
	 * instance and is not reassigned in this class.
	 */
	RedfishContext redfishInstance = new RedfishContext();
	
	/* @member savedRedfishProperties: device properties collected during
	 * discovery and by the getNodeSysInfo API.
	 */
	private Map<String,String>savedRedfishProperties = new ConcurrentHashMap<String,String>();
	public HashMap<String,String>resourceURIMap = new HashMap<String,String>();

	/**
	 * Connection settings written by setNodeProperties. address, user and password are also handed
	 * to every fwConfig call, and address with port builds the management console URL and the
	 * verifyEventRoute target.
	 */
	String address = "";
	String user = "";
	String password = "";
	String port = "443";
	boolean enableAuth = false;
	int timeout = defaultTimeout;
	
	/**
	 * Guards the reset of powerURI and thermalURI in connect.
	 */
	private Lock contextLock = new ReentrantLock();
	
	RedfishConfigItem powerURI;
	RedfishConfigItem thermalURI;
	String entityType;
	/**
	 * parsePlatformEvent compares it, ignoring case, against each event's member id when the
	 * processor type contains 14G, and deregisterOnEvents hands it back. Nothing in this class
	 * assigns it, and while it is null such events are dropped.
	 */
	String recyclingToken = null;
	
	/**
	 * Filled only by getNodePowerDrawRange. setNodePowerControlPolicy accepts a limit only inside
	 * [minPowerDraw, maxPowerDraw].
	 */
	PowerDrawRange powerDrawRange = new PowerDrawRange();
	/**
	 * Current power limit, with -1 meaning none. getNodePowerDrawRange sets it from the device,
	 * and a successful setNodePowerControlPolicy sets it too.
	 */
	AtomicInteger curLimit = new AtomicInteger(-1);

	/**
	 * Becomes true only after a limit other than -1 was accepted by the device. While it is false,
	 * getNodePowerControlPolicy reports a failure.
	 */
	AtomicBoolean policyEnabled = new AtomicBoolean(false);
	/**
	 * Keeps at most one whole-platform power request in flight. start sets it with compareAndSet,
	 * and handleEvent clears it after both success and failure.
	 */
	AtomicBoolean isMonitoring = new AtomicBoolean(false);
	/**
	 * Start timestamps handed to the device client for CPU/memory and dynamic CUPS reads. Each is
	 * reset to -1 whenever its sampling period is set or removed.
	 */
	AtomicLong lastPowerTimeStamp = new AtomicLong(-1);
	AtomicLong lastCupsTimeStamp = new AtomicLong(-1);
	
	/**
	 * The whole-platform task runs at this interval whatever period was requested. The requested
	 * period only resets the aggregate, and samples pile up in powerData until
	 * getNodePowerMeasurementEx reads and resets them.
	 */
	private int internalSamplingPeriod = 60; // unit second
	/**
	 * Smallest accepted sampling period. setPowerSamplingPeriodEx refuses any period below it or
	 * not a whole multiple of it, so 90 is refused and 180 accepted.
	 */
	private final int DEFAULTSAMPLINGPERIOD = 60;
	
	/**
	 * Keys are lower-case, and GetSysInfoHandler lower-cases the reported bmcModel before the
	 * lookup, so capitalisation on the device does not matter. A model not listed yields a null
	 * type.
	 */
	static HashMap<String, String> iDRACModelMap = new HashMap<String, String>();
	static {
		iDRACModelMap.put("13g monolithic",	"IDRAC8_Monolithic");
		iDRACModelMap.put("13g modular",	"IDRAC8_BLADE");
		iDRACModelMap.put("13g dcs",		"IDRAC8_DCS");

		iDRACModelMap.put("14g monolithic",	"IDRAC9_Monolithic");
		iDRACModelMap.put("14g modular",	"IDRAC9_BLADE");
		iDRACModelMap.put("14g dcs",		"IDRAC9_DCS");
	}
	
	/**
	 * Device metric intervals per requested period, for example 4 for 120 seconds. It becomes -1
	 * after removal. CPU and memory reads pass three times this value.
	 */
	int aggregateCount;
	PowerMeasurementData powerData;
	/**
	 * Number of samples folded into the running average since the last reset. It is read and
	 * written only under powerData's lock.
	 */
	int cycleCount = 0;
	/**
	 * Seconds taken off the first sampling delay in schedulePowerMetricsTask.
	 */
	static final int ESTIMATE_NETWORK_DELAY = defaultTimeout;

	/**
	 * Set and cleared together with futureTask; closeTimerTask drops both.
	 */
	public TimerTask powerMonitorTask = null;
	private ScheduledFuture futureTask = null;
	public HashMap<RedfishAttribute, RedfishConfigEntry> platform;
	/**
	 * Holds the management processor type under EntityProperty.MGMT_PROCESSOR_TYPE, written by
	 * GetSysInfoHandler.start and read by the 14G check.
	 */
	public HashMap<String, String>originalSysInfoMap = new HashMap<>();
	/**
	 * A single worker thread shared by every instance, so the whole-platform samples of all nodes
	 * run one after another. closeExecutor shuts it down for all of them.
	 */
	private static ScheduledThreadPoolExecutor powerMetricService = null;
	/**
	 * Read once when the class loads and left null if reading fails. Each method here that uses it
	 * checks for null first, mostly through noFwConfig.
	 */
	public static FwProvisioningConfig fwConfig = null;
	static {
		powerMetricService = new ScheduledThreadPoolExecutor(1);
		// Removes cancelled sampling tasks from the queue straight away, so closeTimerTask leaves
		// no dead entries behind.
		powerMetricService.setRemoveOnCancelPolicy(true);
		try {
			fwConfig = RedfishDiscoveryConfig.readFirmwareProvisioningConfig();
		} catch (Exception e) {
			PluginLogger.error("Fail to read firmware provisioning config: " + e.getMessage());
		}
	}	
	/**
	 * Last result built by GetSysInfoHandler, stored just before its callback fires.
	 */
	public NodeSysInfo nodeSysInfo;
	/**
	 * Reports PluginUnsupportedOperationException through the callback instead of throwing it.
	 * Only a null handler throws, as PluginIllegalArgumentException.
	 */
	private void unSupportFunction(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Not supported in this platform"));
		}		
	}
	
	/**
	 * Reports a failure through the callback when the provisioning config could not be read.
	 */
	private boolean noFwConfig(NodeCommEventHandler nceh) {
		if (fwConfig == null) {
			nceh.handleEvent(null, new PluginOperationFailedException("Firmware provisioning config not loaded"));
			return true;
		}
		return false;
	}

	public String getNodeAddress() {
		return "[Address:" + address + ", Port:" + port + "]";
	}
	/**
	 * Reads the processor type that GetSysInfoHandler.start records. It stays false until
	 * getNodeSysInfo matches an identify rule whose key contains "14G".
	 */
	private boolean isDell14G() {
		String fwType = originalSysInfoMap.get(EntityProperty.MGMT_PROCESSOR_TYPE.name());
		return fwType != null && fwType.contains("14G");
	}
	
	/**
	 * Likewise false until getNodeSysInfo matches the identify rule with the key checked here.
	 */
	private boolean isLenovoPurley() {
		return "XCC".equals(savedRedfishProperties.get("mgmtProcessorType"));
	}
	
	/**
	 * Gates the power-limit, CPU, memory and CUPS capabilities for one processor type, and is
	 * passed into the power-state read.
	 */
	private boolean isTMM3State() {
		String tmp = savedRedfishProperties.get("tmmTier");
		return tmp != null && tmp.equalsIgnoreCase("Tier3");
	}

	@Override
	public void connect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// Clears the power and thermal resources under contextLock before discovery runs again.
		contextLock.lock();
		powerURI = null;
		thermalURI = null;
		contextLock.unlock();

		// Discovery fills savedRedfishProperties through this handler. getNodeSysInfo later
		// matches that same map against the identify rules.
		redfishInstance.connect(new RedfishDiscoveryHandler(nceh, redfishInstance, savedRedfishProperties), 1);
	}

	@Override
	public void disconnect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}	
		// The device session is dropped first. Saved properties, policy state and the sampling
		// task are then reset, so a later connect starts with no identification or limit. Success
		// is reported with two nulls.
		redfishInstance.disconnect();
		savedRedfishProperties.clear();
		policyEnabled.set(false);
		curLimit.set(-1);
		closeTimerTask();
		nceh.handleEvent(null, null);
	}
	
	/**
	 * Gathers the answers to the matched identify rule's customized property requests. start sets
	 * the pending count and sends one request per block, and each answer, whether success or
	 * failure, decrements the count. Only an answer that takes the count to zero or below builds
	 * the NodeSysInfo and fires the callback.
	 */
	class GetSysInfoHandler implements NodeCommEventHandler {
		private final NodeCommEventHandler callback;
		private NodeSysInfo nodeSysInfo;
		private AtomicInteger customizedPropertiesCount;

		@SuppressWarnings("unchecked")
		@Override
		public int handleEvent(Object unknown, Throwable e) {
			// Decremented before the error check, so a failed request still counts toward
			// completion; it just adds no properties.
			int count = customizedPropertiesCount.decrementAndGet();
			if ((e == null) && (unknown != null)){
				List<JsonNode> nodes = (List<JsonNode>)unknown;
				// Every field of every returned JSON object is flattened to text and merged into
				// savedRedfishProperties. A later answer overwrites earlier values with the same
				// key.
				for(JsonNode i:nodes) {
					Iterator<Map.Entry<String, JsonNode>>entry = i.fields();
					while(entry.hasNext()) {
						Map.Entry<String,JsonNode>cur = entry.next();
						savedRedfishProperties.put(cur.getKey(), cur.getValue().asText());
					}
				}
			}

			// Refreshed on every answer, so the model that getLatestFirmwareVersion needs is set
			// even before all requests finish.
			modelDirectFromDevice = savedRedfishProperties.get("modelName");
			if (modelDirectFromDevice != null && !modelDirectFromDevice.isEmpty()) {
				nodeSysInfo.productName = modelDirectFromDevice;
			}
			// Count zero or below covers two cases: the last answer, and the direct call from
			// start for a rule with no customized properties, where 0 becomes -1.
			if (count <= 0) {
				String tmp = savedRedfishProperties.get("modelName");
				if (tmp != null && tmp.equals("LNVO")) {
					savedRedfishProperties.put("modelName", "Lenovo");
				}
				// deviceModel is built from "manufacturer - model", e.g. "Dell Inc. - PowerEdge"; the
				// saved modelName stays the device's. Missing parts show as "null".
				tmp = savedRedfishProperties.get("manufacturer") + " - " + savedRedfishProperties.get("modelName");

				if (isLenovoPurley()) {
					// Lenovo XCC uses the "manufacturer - model" string as is
					nodeSysInfo.deviceModel = tmp;
				} else {
					nodeSysInfo.deviceModel = "Redfish " + tmp;
				}
				
				// Stored back in normalised form so later reads of firmwareVersion get the
				// extracted version, or "" when the device gave none.
				String fwVersion = normalizeFwVersion(savedRedfishProperties.get("firmwareVersion"));
				savedRedfishProperties.put("firmwareVersion", fwVersion);
				nodeSysInfo.nodeFirmwareVer = fwVersion;
				nodeSysInfo.assetTag = savedRedfishProperties.get("assetTag");
				nodeSysInfo.systemGuid = savedRedfishProperties.get("guID");
				nodeSysInfo.vendor = Vendor.valueOfString(normalizeManufacturer(savedRedfishProperties.get("manufacturer")));
				
				tmp = savedRedfishProperties.get("tmmTier");
				// hasTMMLicense keeps its default when the device reports no tier.
				if (tmp != null) {
					nodeSysInfo.hasTMMLicense = tmp.equals("Tier3");
				}
				
				nodeSysInfo.iDracTag = savedRedfishProperties.get("iDracTag");
				tmp = savedRedfishProperties.get("bmcModel");
				if (tmp != null) {
					// Lower-cased to match the map's keys. The blade check below is
					// case-sensitive, so only "Modular" or "DCS" written exactly that way mark the
					// node a Blade, replacing the deviceType that the rule set.
					nodeSysInfo.iDracType = iDRACModelMap.get(tmp.toLowerCase());
					if (tmp.contains("Modular") || tmp.contains("DCS")) {
						nodeSysInfo.deviceType = "Blade";
					}
				}
				nodeSysInfo.bladeChassisServiceTag = savedRedfishProperties.get("serviceTag");

				// A missing location part shows up as "null", for example
				// "DC1/Room2/null/Rack4/7". The catch swallows any exception, so building the
				// location never stops the callback.
				try {
					StringBuilder builder = new StringBuilder();
					builder.append(savedRedfishProperties.get("datacenterName"));
					builder.append("/");
					builder.append(savedRedfishProperties.get("roomName"));
					builder.append("/");
					builder.append(savedRedfishProperties.get("aisleName"));
					builder.append("/");
					builder.append(savedRedfishProperties.get("rackName"));
					builder.append("/");
					builder.append(savedRedfishProperties.get("rackSlot"));
					
					nodeSysInfo.idracLocation = builder.toString();
				} catch (Exception ex) {
				}
				
				nodeSysInfo.nodePlatformId = savedRedfishProperties.get("platformID");
			
				CallaDorImpl.this.nodeSysInfo = nodeSysInfo;
				// The completed info goes to the listener handler built in getNodeSysInfo, which
				// was constructed with the caller's handler.
				callback.handleEvent(nodeSysInfo, null);
			}

			return 0;
		}

		public GetSysInfoHandler(NodeCommEventHandler callback) {
			this.callback = callback;
			this.nodeSysInfo = new NodeSysInfo();
			customizedPropertiesCount = new AtomicInteger();
		}

		/**
		 * The properties are turned into a JSON tree for each rule because parseFilter takes a
		 * JsonNode. The first rule that matches is applied, and the break below stops the search
		 * there.
		 */
		public void start() {
			boolean forceBasicAuth = false;
			for(Map.Entry<String, DiscoveryConfigBlock> i:RedfishDiscoveryConfig.getIdentifyRules().entrySet()) {
				JsonNode node = new ObjectMapper().valueToTree(savedRedfishProperties);
				boolean hit = RedfishSpiderEngine.parseFilter(node, i.getValue().rule);
				if (hit) {
					nodeSysInfo.nodeDesc = "Redfish API";
					savedRedfishProperties.put("mgmtProcessorType", i.getKey());
					originalSysInfoMap.put(EntityProperty.MGMT_PROCESSOR_TYPE.name(), i.getKey());

					// writeBack decides whether the rule key is also exposed as the management
					// firmware type.
					if (i.getValue().writeBack) {
						nodeSysInfo.mngFirmwareType = i.getKey();
					}
					forceBasicAuth = i.getValue().basicAuthOnly;
					savedRedfishProperties.put("deviceType", i.getValue().deviceType);
					nodeSysInfo.deviceType = i.getValue().deviceType;
					InetAddress addr = null;
					try {
						addr = InetAddress.getByName(address);
					} catch (UnknownHostException e) {
					}

					if (addr != null && addr instanceof Inet6Address) {
						nodeSysInfo.mngConsoleURL = String.format("https://[%s]:%s", address, port);
					} else {
						nodeSysInfo.mngConsoleURL = String.format("https://%s:%s", address, port);
					}
					// A rule with no customized properties completes at once through handleEvent.
					// The return on this path also skips the session-login step below.
					customizedPropertiesCount.set(i.getValue().customizedProperties.size());
					if (customizedPropertiesCount.get() <=0) {
						handleEvent(null, null);
						return;
					}

					// Answers arrive later, asynchronously, on handleEvent.
					for(RedfishConfigBlock block:i.getValue().customizedProperties) {
						redfishInstance.getCustomizedData(this, block);
					}
					break;
				}
			}

			// Session login is turned on unless the matched rule demands basic authentication
			// only. When no rule matched, forceBasicAuth is still false, so login is enabled.
			if (!forceBasicAuth) {
				redfishInstance.enableSessionLogin();
			}

			// No rule matched: the saved properties are logged, and the callback gets the partly
			// filled info together with PluginOperationFailedException.
			if (savedRedfishProperties.get("mgmtProcessorType") == null) {
				StringBuilder builder = new StringBuilder();
				builder.append("Fail to identify redfish device ");
				builder.append(address);
				builder.append(":");
				builder.append(savedRedfishProperties.toString());
				PluginLogger.warn(builder.toString());
				callback.handleEvent(nodeSysInfo, new PluginOperationFailedException());
			} 
		}
	}

	private static String normalizeFwVersion(String raw) {
		if (raw != null) {
			Pattern p = Pattern.compile("[0-9]+(\\.[A-Za-z0-9]+)+");
			Matcher m = p.matcher(raw);
			return m.find() ? m.group() : raw;
		} else {
			return "";
		}
	}
	
	@Override
	public void getNodeSysInfo(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		new GetSysInfoHandler(new GetNodeSysInfoListenersCallbackHandler(redfishInstance, nceh)).start();
	}

	@Override
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// Without the provisioning config, the second half finishes with neither data nor error,
		// unlike the provisioning methods below, which report a failure.
		if(fwConfig!=null) {
			try {
				fwConfig.executeGetSystInfo(address, user, password, nceh);
			}catch (Exception e) {
				nceh.handleEvent(null,e);
			}
		}else {
			nceh.handleEvent(null,null);
		}
		
	}

	@Override
	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh, InetAddress address)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		try {
			// Any exception from creating or starting the handler is rethrown as
			// PluginIllegalArgumentException carrying its message.
			new RedfishSetNodeEventsDestinationHandler(this, address, nceh).start();
		} catch (Exception e) {
			throw new PluginIllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		new RedfishClearNodeEventsDestinationHandler(this, nceh, false).start();
	}

	@Override
	public void sendTestPlatformEvent(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		// Reports success with an empty string and sends nothing to the device.
		nceh.handleEvent("", null);		
	}

	@Override
	public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress)
			throws PluginIllegalArgumentException {
		// Checks whether the device's HTTPS port can be reached from one local address. The socket
		// binds to that address on an ephemeral port (0) and gets 15 seconds to connect, and any
		// IOException marks the route as failed.
		Socket s = new Socket();
		boolean result = true;
		try {
			s.bind(new InetSocketAddress(localAddress, 0));
			s.setSoTimeout(5000);
			s.connect(new InetSocketAddress(this.address,
					Integer.parseInt(this.port)), 15000);
		} catch (IOException e) {
			result = false;
			if (RedfishDiscoveryConfig.debugLog){
				PluginLogger.warn(getNodeAddress() + "fail to verify route with ip address: " +
						localAddress.getHostAddress() + "with exception:" + e.getMessage());
			}
		} finally {
			if (!s.isClosed()) {
				try {
					s.close();
				} catch (IOException e) {
					PluginLogger.error(getNodeAddress() +
							"close verify route socket with exception:" + e.getMessage());
				}
			}
			// The result is delivered from finally, so the handler hears back after a successful
			// connect and after an IOException alike.
			nceh.handleEvent(result, null);
		}
	}

	@Override
	public void registerOnEvents(NodeCommEventHandler nceh,NodeCapabilityType[]eventTypes)
			throws PluginIllegalArgumentException {
		try {
			new RedfishRegisterEventHandler(this, eventTypes,nceh).start();
		} catch (Exception e) {
			throw new PluginIllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void deregisterOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[]eventTypes)
			throws PluginIllegalArgumentException {
		// Hands back recyclingToken without contacting the device.
		nceh.handleEvent(this.recyclingToken, null);
	}

	@Override
	public void getNodeSelState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerOnOffState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.getPowerOnState(nceh, isTMM3State());
	}

	@Override
	public void setNodePowerOnOffState(NodeCommEventHandler nceh,
			SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		
		String action;
		// Power-on ignores isGraceful. Power-off maps to SoftPowerOff when graceful and to
		// HardPowerOff otherwise.
		if (systemStatus.isSystemOn) {
			action = "PowerOn";
		} else {
			if (isGraceful) {
				action = "SoftPowerOff";
			} else {
				action = "HardPowerOff";
			}
		}
		redfishInstance.setPowerOnOffState(nceh, systemStatus, action);
	}

	@Override
	public void executeNodePowerControl(NodeCommEventHandler nceh,
			PowerControlOption option) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.setGracefulRestart(nceh);
	}
	
	/**
	 * Case-insensitive. Any text other than Critical or Warning maps to INFORMATIVE, and only null
	 * gives null.
	 */
	private SeverityLevel getSeverityLevel(String  severityStr) {
		if (severityStr == null) {
			return null;
		}
		if (severityStr.equalsIgnoreCase("Critical")) {
			return SeverityLevel.CRITICAL;
		} else if (severityStr.equalsIgnoreCase("Warning")) {
			return SeverityLevel.WARNING;
		} else {
			return SeverityLevel.INFORMATIVE;
		}
	}
	private Date stringToDate(String str) {
		// A new formatter is built per call because SimpleDateFormat instances are not
		// thread-safe. Text that does not fit the pattern yields null instead of an exception.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date date = null;
		try {
			date = format.parse(str);
		}catch(ParseException e) {
			// Do not log the exception, just return null
		}
		return date;
	}

	@Override
	public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		// A null rawEvent throws. Every other problem, including a trap that fails to parse or an
		// unresolvable agent address, is caught below and returns null.
		if (rawEvent == null) {
			throw new PluginIllegalArgumentException("rawEvent is null");
		}
		
		try {
			SnmpTrapParser parse = new SnmpTrapParser(rawEvent);
			VariableBinding vb = null;
			// Only the binding with this fixed OID is read, and its OctetString value is treated
			// as the event's JSON text. The first such binding found is used.
			OID oid = new OID(new int[] { 1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0 });
			String eventInJson = null;
			for(int i=0; i < parse.getVariableNumber(); i++){
				vb = parse.getVariable(i);
				if(oid.equals(vb.getOid())) {
					Variable v = vb.getVariable();
					if(v instanceof OctetString) {
						eventInJson = v.toString();
						if (eventInJson != null) {
							break;
						}
					}
				}
			}

			// A trap without that binding yields null, the same as a failed parse.
			if (eventInJson == null) {
				return null;
			} else {

				Event event = AsyncRedfishCommands.parseEvent(eventInJson);
				// For processor types containing 14G, only events whose member id matches
				// recyclingToken, ignoring case, are kept. A missing member id or an unset token
				// drops the event.
				if (isDell14G()) {
					String memberId = event.getMemberId();
					if (memberId == null || !memberId.equalsIgnoreCase(recyclingToken)) {
						return null;
					}
				}
				// The message id goes through the IPMI sensor mapping to get an event type, and
				// the source address is the trap's agent address resolved with
				// InetAddress.getByName.
				return new PlatformEventData(
					DcmEventsToFromIpmiSensorsMapping.sensorTypeToEventType(event.getMessageId()),
					stringToDate(event.getEventTimestamp()),
					getSeverityLevel(event.getSeverity()),
					InetAddress.getByName(parse.getAgentAddr()),
					event.getMessage()
				);
			}
		} catch (Exception e) {
			return null;
		}

	}

	@Override
	public byte[] getNodeSNMPEngineID() {
		return null;
	}
	/**
	 * Device model name from the latest sysinfo answer. getLatestFirmwareVersion refuses to run
	 * while it is null or blank.
	 */
	private String modelDirectFromDevice = null;

	/**
	 * Returns true when any connection setting changed. An absent key also counts as a change,
	 * because it resets that setting to its default (empty text, port "443", authentication off,
	 * defaultTimeout); so a set without HTTPS_PORT always returns true. A key present with its
	 * current value leaves ret alone. entityType is only ever overwritten, and it never affects
	 * the result.
	 */
	@Override
	public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException {
		if (nodeProperties == null || nodeProperties.size() == 0) {
			return false;
		}

		boolean ret = false;
		if (nodeProperties.containsKey(EntityProperty.HTTPS_ADDRESS.toString())) {
			String newAddress = nodeProperties.getProperty(EntityProperty.HTTPS_ADDRESS.toString());
			if (newAddress != null && !address.equals(newAddress)) {
				address = newAddress;
				ret = true;
			}
		} else {
			address = "";
			ret = true;
		}

		if (nodeProperties.containsKey(EntityProperty.HTTP_BASIC_USER.toString())) {
			String newUserName = nodeProperties.getProperty(EntityProperty.HTTP_BASIC_USER.toString());
			if (newUserName != null && !user.equals(newUserName)) {
				user = newUserName;
				ret = true;
			}
		} else {
			user = "";
			ret = true;
		}

		if (nodeProperties.containsKey(EntityProperty.HTTP_BASIC_PASSWORD.toString())) {
			String newPassWord = nodeProperties.getProperty(EntityProperty.HTTP_BASIC_PASSWORD.toString());
			if (newPassWord != null && !password.equals(newPassWord)) {
				password = newPassWord;
				ret = true;
			}
		} else {
			password = "";
			ret = true;
		}

		if (nodeProperties.containsKey(EntityProperty.HTTPS_PORT.toString())) {
			String newPort = nodeProperties.getProperty(EntityProperty.HTTPS_PORT.toString());
			if (newPort != null && !port.equals(newPort)) {
				port = newPort;
				ret = true;
			}
		} else {
			port = "443";
			ret = true;
		}

		if (nodeProperties.containsKey(EntityProperty.AUTHENTICATE_ENTITY.toString())) {
			boolean toAuth = Boolean.parseBoolean(nodeProperties.getProperty(EntityProperty.AUTHENTICATE_ENTITY.toString()));
			if (enableAuth != toAuth) {
				enableAuth = toAuth;
				ret = true;
			}
		} else {
			enableAuth = false;
			ret = true;
		}
		if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
			// A non-numeric timeout throws NumberFormatException here, leaving any settings
			// already changed above in place.
			int newTimeout = Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
			if (timeout != newTimeout) {
				timeout = newTimeout;
				ret = true;
			}
		} else {
			timeout = defaultTimeout;
			ret = true;
		}
		if (nodeProperties.containsKey(EntityProperty.ENTITY_TYPE.toString())) {
			entityType = nodeProperties.getProperty(EntityProperty.ENTITY_TYPE.toString());
		}
		// The whole property set goes to the device client whether or not anything changed.
		redfishInstance.setNodePropertiesHTTPS(nodeProperties);
		
		return ret;
	}

	/**
	 * Builds the capability set from the device client's configuration counts and feature entries.
	 * The set is then handed to checkMountISOCapability with a GetCapabilityHandler that holds the
	 * caller's handler, rather than reported here.
	 */
	@Override
	public void getNodeCapabilities(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		
		NodeCapabilities nodeCaps = new NodeCapabilities ();
		if(redfishInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.HEALTH) > 0) {
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
		}
		
		if(redfishInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.INVENTORY) > 0) {
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
		}

		if(redfishInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.SELLOG) > 0){
			nodeCaps.addCapability(NodeCapabilityType.SEL_LOG_CAPABILITY);
		}

		if(redfishInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.SIMPLEUPDATE) > 0){
			nodeCaps.addCapability(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING);
		}

		// System on-status monitoring is offered for every device.
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);

		if(redfishInstance.getFeatureConfig("POWER_ACTION") != null) {
			nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
			nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
			nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
		}

		if(redfishInstance.getFeatureConfig("THERMAL") != null) {
			nodeCaps.addCapability(NodeCapabilityType.THERMAL);
		}

		if(redfishInstance.getFeatureConfig("POWER_LIMIT") != null) {
			// Lenovo XCC offers this only with TMM tier 3
			if (!isLenovoPurley() || isTMM3State()) {
				nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
			}
		}

		// POWER takes precedence over INSTANT_POWER: a device with both gets only POWER.
		if(redfishInstance.getFeatureConfig("POWER") != null) {
			nodeCaps.addCapability(NodeCapabilityType.POWER);
		} else if(redfishInstance.getFeatureConfig("INSTANT_POWER") != null) {
			nodeCaps.addCapability(NodeCapabilityType.INSTANT_POWER);
		}

		if(redfishInstance.getFeatureConfig("CPUPOWER") != null) {
			// Lenovo XCC offers this only with TMM tier 3
			if (!isLenovoPurley() || isTMM3State()) {
				nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
			}
		}

		if(redfishInstance.getFeatureConfig("MEMPOWER") != null) {
			// Lenovo XCC offers this only with TMM tier 3
			if (!isLenovoPurley() || isTMM3State()) {
				nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
			}
		}

		if(redfishInstance.getFeatureConfig("DYNAMIC_CUPS") != null) {
			// Lenovo XCC offers this only with TMM tier 3
			if (!isLenovoPurley() || isTMM3State()) {
				nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
			}
		}

		GetCapabilityHandler capabilityHandler = new GetCapabilityHandler(
				this, 
				savedRedfishProperties.get("mgmtProcessorType"), 
				nodeCaps, 
				nceh);
		redfishInstance.checkMountISOCapability(capabilityHandler, nodeCaps);
	}

	@Override
	public void recycleNodeEventResource(NodeCommEventHandler nceh,
			String pefResource) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
		}
		
		// rackSlot is sent as text, so 7 becomes "7".
		redfishInstance.setLocationInfo(nceh, 
				info.dataCenterName,
				info.roomName, 
				info.aisleName, 
				info.rackName, 
				Integer.toString(info.rackSlot));
	}
	
	@Override
	public void getStaticCUPSData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}
	
	@Override
	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		getNodePowerMeasurementEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
			StatisticsDomainId statisticsDomainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		
		// Whole-platform reads come from the locally aggregated powerData. CPU, memory and dynamic
		// CUPS reads go to the device with their start timestamp and sample count. A null domain
		// throws NullPointerException from the switch.
		switch(statisticsDomainId) {
		case DYNAMIC_CUPS_DATA:
			redfishInstance.getDynamicCupsData(nceh, lastCupsTimeStamp, aggregateCount);
			break;
		case ENTIRE_PLATFORM:
			if(redfishInstance.getFeatureConfig("POWER") != null) {
				PowerMeasurementData ret = new PowerMeasurementData();
				// Copy and reset happen under one lock, so each read returns the min, max and
				// average since the previous read and no sample can slip in between. A value of -1
				// means no sample arrived in that span.
				synchronized(powerData) {
					ret.avgValue = powerData.avgValue;
					ret.minValue = powerData.minValue;
					ret.maxValue = powerData.maxValue;
					ret.currentValue = powerData.currentValue;
					powerData.currentValue = powerData.avgValue = powerData.minValue = powerData.maxValue = -1;
					cycleCount = 0;
				}
	
				nceh.handleEvent(ret, null);
			} else {
				nceh.handleEvent(null, new PluginUnsupportedOperationException("get entire platform power measurement not supported"));
			}
			
			break;
		case CPU:
			// Three times aggregateCount is passed, for example 12 for a 120-second period.
			redfishInstance.getLenovoSubsystemPowerMeasurement(nceh, "CPUPOWER", lastPowerTimeStamp, aggregateCount * 3);
			break;
		case MEMORY:
			redfishInstance.getLenovoSubsystemPowerMeasurement(nceh, "MEMPOWER", lastPowerTimeStamp, aggregateCount * 3);
			break;
		default:
			nceh.handleEvent(null, new PluginUnsupportedOperationException("get power measurement not supported"));
			break;
		}
	}

	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.getThermalMeasurement(nceh);
	}

	@Override
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.getInstantPowerData(nceh);
	}

	@Override
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		getAvailablePowerSamplingPeriodsEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
	}

	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
			StatisticsDomainId statisticsDomainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// One fixed range, 60 to 3600 seconds, for every domain.
		SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
		samplingPeriods[0] = new SamplingPeriod();
		samplingPeriods[0].minVal = DEFAULTSAMPLINGPERIOD;
		samplingPeriods[0].maxVal = 3600;
		nceh.handleEvent(samplingPeriods, null);
	}

	@Override
	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
		}
		nceh.handleEvent(null, null);
	}

	@Override
	public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException {
		setPowerSamplingPeriodEx(nceh, samplingPeriod, StatisticsDomainId.ENTIRE_PLATFORM);
	}

	@Override
	public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		removePowerSamplingPeriodEx(nceh, StatisticsDomainId.ENTIRE_PLATFORM);
		
	}

	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, 
			int samplingPeriod,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
		}

		// 120 passes (at least 60, and 120 % 60 == 0), while 90 and 30 are reported as unsupported
		// through the callback.
		if((samplingPeriod < DEFAULTSAMPLINGPERIOD) || (samplingPeriod % DEFAULTSAMPLINGPERIOD != 0)) {
			unSupportFunction(nceh);
			return;
		}

		switch(domainId) {
		case DYNAMIC_CUPS_DATA:
			lastCupsTimeStamp.set(-1);
			// 180 seconds gives 180 / 30 = 6 intervals. The CUPS, CPU and memory domains share
			// aggregateCount, so the most recent setting applies to all three.
			aggregateCount = samplingPeriod/LENOVO_METRICS_INTERVAL;
			nceh.handleEvent(null, null);
			break;
		case MEMORY:
		case CPU:
			lastPowerTimeStamp.set(-1);
			aggregateCount = samplingPeriod/LENOVO_METRICS_INTERVAL;
			nceh.handleEvent(null, null);
			break;
		case ENTIRE_PLATFORM:
			// Restarts whole-platform sampling and resets powerData.
			schedulePowerMetricsTask(samplingPeriod);
			nceh.handleEvent(null, null);
			break;
		default:
			unSupportFunction(nceh);
			break;
		}
	}

	@Override
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {

		if (nceh == null) {
			throw new PluginUnsupportedOperationException("");
		}
		switch(domainId) {
		case DYNAMIC_CUPS_DATA:
			lastCupsTimeStamp.set(-1);
			// -1 marks no period, and it clears the shared count for every device-metric domain.
			aggregateCount = -1;
			nceh.handleEvent(null, null);
			break;
		case MEMORY:
		case CPU:
			lastPowerTimeStamp.set(-1);
			aggregateCount = -1;
			nceh.handleEvent(null, null);
			break;
		case ENTIRE_PLATFORM:
			// Stops sampling but leaves the last aggregate in powerData for the next read.
			closeTimerTask();
			nceh.handleEvent(null, null);
			break;
		default:
			unSupportFunction(nceh);
			break;
		}
	}

	@Override
	public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
		}
		nceh.handleEvent(null, null);
}

	@Override
	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		nceh.handleEvent(null, null);
	}

	@Override
	public void getNodePowerMeasurementInCorrectionTime(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getPSUPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);	
	}

	@Override
	public void getNodeTempHealthSensorMeasurement(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void getFanFailureMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getHealthData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		redfishInstance.getHealthData(nceh);
	}

	/**
	 * Stops the executor shared by every instance and interrupts a sample in progress. The field
	 * is then set to null.
	 */
	public static void closeExecutor() {
		if (powerMetricService != null) {
			powerMetricService.shutdownNow();
			powerMetricService = null;
		}
	}

	/**
	 * cancel(true) may interrupt a sample in progress, and the remove-on-cancel policy also takes
	 * the task off the queue. With nothing scheduled, the call does nothing.
	 */
	public void closeTimerTask() {
		if (futureTask != null){
			futureTask.cancel(true);
			futureTask = null;
			powerMonitorTask = null;
		}
	}

	/**
	 * Lines the first run up with the internal interval, minus the network allowance. For example,
	 * at 1,000,000,123,456 ms the time is cut to 1,000,000,123 s. Then 1,000,000,123 % 60 = 43,
	 * delay = 60 − 43 = 17, and 17 − 15 = 2 seconds. When the remainder is above 45 the delay goes
	 * negative, and the executor starts the first run at once.
	 */
	public void schedulePowerMetricsTask(int samplingPeriod) {

		//after set power sampling period, set currentValue, avgValue, maxValue, and minValue as -1 
		synchronized(powerData) {
			powerData.currentValue = powerData.avgValue = powerData.maxValue = powerData.minValue = -1;
			cycleCount = 0;
		}
		// Any earlier schedule is cancelled first, so each instance keeps at most one.
		closeTimerTask();
		powerMonitorTask = new PowerAggregationTask();
		long currentTime = System.currentTimeMillis();
		currentTime -= currentTime%1000;
		long delay = internalSamplingPeriod - ((currentTime/1000)%internalSamplingPeriod);
		if(delay>0) {
			delay -= ESTIMATE_NETWORK_DELAY;
		}else {
			delay = internalSamplingPeriod - ESTIMATE_NETWORK_DELAY;
		}
		futureTask = powerMetricService.scheduleAtFixedRate(powerMonitorTask, delay, internalSamplingPeriod,
				TimeUnit.SECONDS);
	}

	/**
	 * Each run starts one power request; GetNodePowerMetricDataHandler.start refuses a run while
	 * an earlier request is still pending.
	 */
	public class PowerAggregationTask extends TimerTask {

		@Override
		public void run() {
			new GetNodePowerMetricDataHandler().start();
		}
	}

	class GetNodePowerMetricDataHandler implements NodeCommEventHandler {
		@Override
		public int handleEvent(Object unknown, Throwable e) {
			// Cleared first, so the next scheduled run can start a request even when this answer
			// failed.
			isMonitoring.set(false);
			if( e != null) {
				if (RedfishDiscoveryConfig.debugLog){
					PluginLogger.warn(address + " Redfish get power failed with exception " + e.getMessage());
				}
			} else {
				PowerMeasurementData data = (PowerMeasurementData)unknown;
				synchronized(powerData) {
					int value = data.avgValue;
					// Integer running average. With 2 earlier samples averaging 100 and a new 130,
					// (100·2 + 130) / 3 = 110. The pre-increment makes the divisor the new count,
					// and the division truncates.
					powerData.avgValue = (powerData.avgValue*cycleCount + value)/(++cycleCount);
					value = data.minValue;
					// -1 means no minimum yet, so the first sample always sets it.
					if(value<powerData.minValue || powerData.minValue ==-1) {
						powerData.minValue = value;
					}
					
					value = data.maxValue;
					// The starting -1 is below any reading of 0 or more, so the first such sample
					// sets the maximum.
					if(value>powerData.maxValue) {
						powerData.maxValue = value;
					}
					powerData.currentValue = data.currentValue;
				}
			}
			return 0;
		}		
		public void start() {
			// compareAndSet lets only one request run at a time. A run that finds one still
			// pending is skipped, with a log line when debug logging is on.
			if(isMonitoring.compareAndSet(false, true)) {
				redfishInstance.getPowerMeasurement(this);
			} else {
				if (RedfishDiscoveryConfig.debugLog){
					PluginLogger.warn("Redfish get power measurement failed due to last measurement still running");
				}
			}
		}
	}

	@Override
	public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// Reports the cached limit without asking the device.
		if(!policyEnabled.get()) {
			nceh.handleEvent(null, new PluginOperationFailedException("policy is not enabled!"));
		} else {
			ControlPolicy policy = new ControlPolicy(curLimit.get());
			nceh.handleEvent(policy, null);
		}
		
	}

	@Override
	public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
			final ControlPolicy cp)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		// Re-applying the active limit reports success without a device call.
		if(policyEnabled.get() && cp.getLimit() == curLimit.get()) {
			nceh.handleEvent(null, null);
			return;
		}
		
		// A limit outside the range last fetched by getNodePowerDrawRange is reported unsupported
		// without contacting the device.
		if (cp.getLimit() <= powerDrawRange.maxPowerDraw && cp.getLimit() >= powerDrawRange.minPowerDraw) {
			redfishInstance.setPowerLimit(new NodeCommEventHandler() {
				@Override
				public int handleEvent(Object unknown, Throwable e) {
					// Local state changes only after the device accepts the limit. A limit of -1
					// disables the policy and any other value enables it. The caller receives the
					// device's error, if there is one.
					if (e == null) {
						curLimit.set(cp.getLimit());
						if (cp.getLimit() != -1) {
							policyEnabled.set(true);
						} else {
							policyEnabled.set(false);
						}
					}
					nceh.handleEvent(null, e);
					return 0;
				}
			} , true, cp.getLimit());
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			ControlPolicy cp, StatisticsDomainId statisticsDomainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		if (statisticsDomainId != StatisticsDomainId.ENTIRE_PLATFORM) {
			unSupportFunction(nceh);
		} else {
			setNodePowerControlPolicy(nceh, cp);
		}
		
	}

	@Override
	public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		
		// Local state is cleared before the device answers, so it reads as no policy even if the
		// device call then fails.
		policyEnabled.set(false);
		curLimit.set(-1);
		redfishInstance.setPowerLimit(nceh, false, null);
	}

	@Override
	public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		removeNodePowerControlPolicy(nceh);
	}

	@Override
	public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId statisticsDomainId) throws PluginIllegalArgumentException {

		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		
		redfishInstance.getPowerLimit(new NodeCommEventHandler() {

			@SuppressWarnings("unchecked")
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				// Only the first JSON object of the answer is read. A missing MaxPowerLimit or
				// MinPowerLimit becomes 0, and CurPowerLimit is copied only when it is present and
				// not JSON null.
				if (e == null && unknown != null) {
					JsonNode info = ((List<JsonNode>)unknown).get(0);
					powerDrawRange.maxPowerDraw = info.get("MaxPowerLimit") != null?info.get("MaxPowerLimit").asInt():0;
					powerDrawRange.minPowerDraw = info.get("MinPowerLimit") != null?info.get("MinPowerLimit").asInt():0;
					if((info.get("CurPowerLimit") != null) && (!info.get("CurPowerLimit").isNull())) {
						curLimit.set(info.get("CurPowerLimit").asInt());
					}
				}
				// The shared powerDrawRange object itself is passed, on error too, holding
				// whatever the last successful read left in it.
				nceh.handleEvent(powerDrawRange, e);
				return 0;
			}	
		});
		
	}

	@Override
	public void setNodePowerDrawRange(NodeCommEventHandler nceh,
			PowerDrawRange pdr) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			StatisticsDomainId statisticsDomainId)
			throws PluginIllegalArgumentException {

		if (statisticsDomainId != StatisticsDomainId.ENTIRE_PLATFORM) {
			unSupportFunction(nceh);
		} else {
			removeNodePowerControlPolicy(nceh);
		}
	}

	@Override
	public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {

		unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getInventoryInformationMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		redfishInstance.getInventoryInformationMeasurement(nceh);
	}

	@Override
	public void getSelLogEntryList(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getSelLogEntryList(nceh);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
		}
        
	}
	
	@Override
	public void getEntityTimeStamp(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getEntityTimeStamp(nceh);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
		}
	}
	
	@Override
	public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec)
			throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getTimeLimitedSelLogEntryList(nceh, dcmEndTimeStamp, timeRangeSec);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
		}
	}
	
	@Override
	public void getFirmwareInventoryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.getFirmwareInventoryList(nceh);
	}
	
	@Override
	public void getFirmwareUpdateParameters(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.getFirmwareUpdateParameters(nceh);
	}

	@Override
	public void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.postFirmwareSimpleUpdate(nceh, tracking);
	}

	@Override
	public void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.getFirmwareUpdateTask(nceh, tracking);
	}

	@Override
	public void redfishMountISO(NodeCommEventHandler nceh, String isoPath, boolean reset) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.mountISO(nceh, isoPath, reset);
	}

	@Override
	public void redfishUnmountISO(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		redfishInstance.unmountISO(nceh);
	}

	@Override
	public void setBiosOption(NodeCommEventHandler nceh, String option, String redfishOption, String value) {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeSetBiosOption(
			address,                               
			user, 
			password, 
			redfishOption, 
			value,
			true,
			nceh);		
	}

	@Override
	public void provisionFirmware(NodeCommEventHandler nceh, 
		boolean isSup, String imageFolder, boolean autoResetSvr) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		if (noFwConfig(nceh)) {
			return;
		}
		if (isSup) {
			fwConfig.executeSupUpdate(address, user, password, imageFolder, autoResetSvr, nceh);
		} else {
			fwConfig.executeUpdate(address, user, password, imageFolder, autoResetSvr, nceh);
		}
	}

	@Override
	public void getIni(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeGetIni(address, user, password, iniFilePath, true, nceh);
	}

	@Override
	public void deployBiosConfig(NodeCommEventHandler nceh, String iniFilePath, boolean autoResetSvr) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeDeployBiosConfig(address, user, password, iniFilePath, true, autoResetSvr, nceh);
	}

	@Override
	public void mountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeMountISO(address, user, password, isoPath, autoResetSvr, nceh);
	}

	@Override
	public void unmountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeUnmountISO(address, user, password, isoPath, autoResetSvr, nceh);
	}

	@Override
	public void loadBiosDefaultSettings(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// Turns the provisioning tool's SDPToolResult into an EntityProvisioningResult. Every
		// outcome reaches the caller as data with a null throwable, and a failure is marked by
		// result false plus a code.
		class LoadBiosDefaultHandler implements NodeExtendCommEventHandler {
			protected NodeCommEventHandler handler;
			protected EntityProvisioningResult result;
			protected int id;

			public LoadBiosDefaultHandler(NodeCommEventHandler nceh) {
				handler = nceh;
				result = new EntityProvisioningResult();
				// The caller's handler must be a NodeExtendCommEventHandler, otherwise this cast
				// throws ClassCastException. Its id is copied so the wrapper reports under the
				// same id.
				id = ((NodeExtendCommEventHandler)nceh).getId();
			}
			@Override
			public int getId() {
				return id;
			}
			public void setId(int Id) {
			}
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				if (unknown != null && (unknown instanceof SDPToolResult)) {
					SDPToolResult sdpResult = (SDPToolResult)unknown;
					result.setResult(sdpResult.result);
					result.setResultMsg(sdpResult.resultMsg);
					result.setResultCode(ProvisionResultCode.NONE);
				} else {
					result.setResult(false);
					if (e != null) {
						result.setResultMsg(e.getMessage());
						result.setResultCode(ProvisionResultCode.TASK_OPERATION_FAILURE);
					}else {
						// No result and no error counts as a run-time error, with no message.
						result.setResultCode(ProvisionResultCode.RUN_TIME_ERROR);
					}
				}
				handler.handleEvent(result, null);
				return 0;
			}
		}
		if (noFwConfig(nceh)) {
			return;
		}
		NodeCommEventHandler wrapper = new LoadBiosDefaultHandler(nceh);
		fwConfig.loadBiosDefaultSettings(address, user, password, wrapper);
	}

	@Override
	public void overrideBootSource(NodeCommEventHandler nceh, 
		String bootSource, 
		String bootMode, 
		boolean autoResetSvr) {
		// Works in two phases. The first call carries the boot-option result. When autoResetSvr is
		// set, the handler passes itself to executePowerReset, so a second call carries the reset
		// result and merges it in. Without a reset, the caller hears back after the first phase.
		class BootSourceOverrideHandler implements NodeExtendCommEventHandler {
			protected NodeCommEventHandler handler;
			protected EntityProvisioningResult result;
			/**
			 * volatile so the second phase sees the first phase's increment when it runs on
			 * another thread.
			 */
			protected volatile int phase = 0;
			protected int id;

			public BootSourceOverrideHandler(NodeCommEventHandler nceh) {
				handler = nceh;
				result = new EntityProvisioningResult();
				id = ((NodeExtendCommEventHandler)nceh).getId();
			}
			@Override
			public int getId() {
				return id;
			}
			public void setId(int Id) {
			}
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				if (phase == 0) {
					phase++;
					if (e != null
						|| unknown == null || 
						!(unknown instanceof BootOptions)) {
						result.setResult(false);
						if (e != null) {
							result.setResultMsg(e.getMessage());
							result.setResultCode(ProvisionResultCode.TASK_OPERATION_FAILURE);
						} else if (unknown == null) {
							result.setResultCode(ProvisionResultCode.RUN_TIME_ERROR);
						}
					} else {
						BootOptions opt = (BootOptions)unknown;
						result.setResult(true);
						result.setResultMsg("Boot mode: "+opt.bootSourceOverrideEnabled+" target: "+opt.bootSourceOverrideTarget);
						result.setResultCode(ProvisionResultCode.NONE);
					}
					// The reset is requested whatever the outcome of the boot-option step.
					if (autoResetSvr) {
						fwConfig.executePowerReset(address, user, password, this);
					} else {
						handler.handleEvent(result, null);
					}
					return 0;
				}
				if (unknown == null || 
					!(unknown instanceof SDPToolResult)) {
					result.setResult(false);
					if (e != null) {
						result.setResultMsg(result.getResultMsg()+";"+e.getMessage());
						result.setResultCode(ProvisionResultCode.TASK_OPERATION_FAILURE);
					} else {
						result.setResultCode(ProvisionResultCode.RUN_TIME_ERROR);
					}
				} else {
					SDPToolResult sdpResult = (SDPToolResult)unknown;
					// The overall result is true only when both phases succeeded. Messages are
					// joined with ";\n", giving for example "Boot mode: Once target: Pxe;\nreset
					// done".
					result.setResult(result.isResult() && sdpResult.result);
					result.setResultMsg(result.getResultMsg()+";\n"+sdpResult.resultMsg);
					result.setResultCode(ProvisionResultCode.NONE);
				}
				handler.handleEvent(result, null);
				return 0;
			}
		}
		// fwConfig is needed only for the reset, so it is checked only in that case.
		if (autoResetSvr && noFwConfig(nceh)) {
			return;
		}
		NodeCommEventHandler wrapper = new BootSourceOverrideHandler(nceh);
		// setBootTarget takes mode before target, the reverse of this method's parameter order.
		setBootTarget(wrapper, bootMode, bootSource, autoResetSvr);
	}

	@Override 
	public void setBootTarget(NodeCommEventHandler nceh, 
		String bootMode, 
		String bootTarget, 
		boolean autoResetSvr) {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		if (redfishInstance != null) { 
			BootOptions opt = new BootOptions();
			opt.bootSourceOverrideEnabled = bootMode;
			opt.bootSourceOverrideTarget = bootTarget;
			// Mode and target go to the device as given; no check is made on them here.
			redfishInstance.setSystemBootOptions(nceh, opt);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Set Boot Target not supported"));
		}
	}

	@Override
	public void getLatestFirmwareVersion(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		// Only GetSysInfoHandler sets this model, so the call throws until a getNodeSysInfo answer
		// has carried a modelName.
		if (modelDirectFromDevice == null || modelDirectFromDevice.isBlank()){
			throw new PluginUnsupportedOperationException("The device model is null");
		}
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeGetLatestFirmwareVersion(modelDirectFromDevice, nceh);
	}

	@Override
	public void cancelProvisioningTaskInQueue(int entityId) throws PluginIllegalArgumentException{
		// Does nothing when the provisioning config was not loaded.
		if (fwConfig != null) {
			fwConfig.cancelProvisioningTaskInQueue(entityId);
		}
    }
	/**
	 * Folds the manufacturer the device reports into one upper-case key for Vendor.valueOfString.
	 * Several spellings of one vendor share a key, while an unlisted name such as "Example Corp"
	 * gives "".
	 */
	private static String normalizeManufacturer(String rawManu) {
		String manu = "";
		// Matching ignores case and surrounding whitespace. The result is upper-case, and an
		// unknown or missing manufacturer gives "".
		switch (rawManu == null ? "" : rawManu.strip().toLowerCase()) {
			case "intel":
			case "intel corporation":
			case "intel(r) corporation":
				manu = "intel";
				break;
			case "dell":
			case "dell inc.":
				manu = "dell";
				break;
			case "hpe":
			case "hp":
				manu = "hp";
				break;
			case "advanced micro devices, inc.":
				manu = "amd";
				break;
			case "altos":
				manu = "altos";
				break;
			case "cisco systems inc.":
			case "cisco systems":
			case "cisco":
				manu = "cisco";
				break;
			case "zte":
				manu = "zte";
				break;
			case "contoso":
				manu = "contoso";
				break;
			case "h3c":
				manu = "h3c";
				break;
			case "huawei":
				manu = "huawei";
				break;
			case "lenovo":
				manu = "lenovo";
				break;
			case "sugon":
				manu = "sugon";
				break;
			case "supermicro":
			case "thomas-krenn.ag":
				manu = "supermicro";
				break;
			case "nettrix":
				manu = "nettrix";
				break;
			case "inspur":
				manu = "inspur";
				break;
			case "kontron canada inc.":
				manu = "kontron";
				break;
			
			default:
				break;
		}
		return manu.toUpperCase();
	}	
}

/*
 * Covers monitoring and control of an identified node: power state, the background power poller,
 * sampling periods, subsystem power statistics, instant power and inlet temperature, the power
 * limit, location, health, inventory and the event log. Most checks read the answer delivered
 * through the handler and then look in the device's resource tree to see what the plugin wrote.
 * Several tests show that a power measurement is consumed when read. A second read gives -1 in
 * every field.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.lang.reflect.Field;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class MonitoringTest extends PluginFixture
{
    @Test
    void powerStateIsReadBackAfterControl() throws Exception
    {
        NodeMgmt node = identified();
        NodeControl control = (NodeControl) node;
        // The device starts powered on.
        assertTrue(((SystemOnStatusData) call(((NodeMonitoring) node)::getNodePowerOnOffState)).isSystemOn);
        SystemOnStatusData off = new SystemOnStatusData();
        // Setting off answers the read-back state, and the device's system resource shows Off.
        assertFalse(((SystemOnStatusData) call(h -> control.setNodePowerOnOffState(h, off, false))).isSystemOn);
        assertEquals("Off", resource("/redfish/v1/Systems/1").get("PowerState").asText());
        SystemOnStatusData on = new SystemOnStatusData();
        on.isSystemOn = true;
        assertTrue(((SystemOnStatusData) call(h -> control.setNodePowerOnOffState(h, on, true))).isSystemOn);
        // A graceful restart leaves the system on.
        assertTrue(((SystemOnStatusData) call(h -> control.executeNodePowerControl(h, PowerControlOption.GRACEFUL_RESTART))).isSystemOn);
    }

    @Test
    void pollerAggregatesPowerUntilRead() throws Exception
    {
        NodeMgmt node = identified();
        NodeMonitoring monitoring = (NodeMonitoring) node;
        // The poller's own task, as the scheduler runs it.
        Runnable task = (Runnable) Class.forName("callador.CallaDorImpl$PowerAggregationTask", true, node.getClass().getClassLoader())
            .getConstructor(node.getClass()).newInstance(node);
        // isMonitoring stays true while a poll is in progress, which poll waits on.
        Field busy = node.getClass().getDeclaredField("isMonitoring");
        busy.setAccessible(true);
        poll(task, (AtomicBoolean) busy.get(node));
        // metrics is a live node of the device tree, so these edits change what the second poll
        // reads.
        JsonNode metrics = resource("/redfish/v1/Chassis/1/Power").get("PowerControl").get(0);
        ((ObjectNode) metrics).put("PowerConsumedWatts", 260);
        ((ObjectNode) metrics.get("PowerMetrics")).put("MinConsumedWatts", 150)
            .put("MaxConsumedWatts", 400).put("AverageConsumedWatts", 300);
        poll(task, (AtomicBoolean) busy.get(node));

        // Average 270 is below the second poll's 300, so the first poll's sample is averaged in;
        // min, max and current match the second poll's 150, 400 and 260.
        assertPower(270, 150, 400, 260, call(monitoring::getNodePowerMeasurement));
        // Reading clears the aggregate, so an immediate second read gives -1 in every field.
        assertPower(-1, -1, -1, -1, call(monitoring::getNodePowerMeasurement));
    }

    /**
     * Runs the task on this thread, then waits up to 200 × 50 ms, ten seconds, for the busy flag
     * to clear; after that it returns anyway and the assertions decide.
     */
    private static void poll(Runnable task, AtomicBoolean busy) throws Exception
    {
        task.run();
        for (int i = 0; i < 200 && busy.get(); i++)
        {
            Thread.sleep(50);
        }
    }

    @Test
    void samplingPeriodsAreWholeMinutes() throws Exception
    {
        NodeMonitoring monitoring = (NodeMonitoring) identified();
        // 90 s is rejected although it lies inside the advertised range of 60 to 3600 s, since it
        // is not a whole number of minutes.
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(h -> monitoring.setPowerSamplingPeriod(h, 90)));
        SamplingPeriod period = ((SamplingPeriod[]) call(monitoring::getAvailablePowerSamplingPeriods))[0];
        assertEquals(60, period.minVal);
        assertEquals(3600, period.maxVal);
    }

    @Test
    void subsystemPowerAggregatesNewSamples() throws Exception
    {
        NodeMonitoring monitoring = (NodeMonitoring) identified();
        // Each domain's period is set before its measurement is read.
        call(h -> monitoring.setPowerSamplingPeriodEx(h, 60, StatisticsDomainId.CPU));
        assertPower(51, 40, 62, 51, call(h -> monitoring.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU)));
        call(h -> monitoring.setPowerSamplingPeriodEx(h, 60, StatisticsDomainId.MEMORY));
        assertPower(13, 11, 15, 11, call(h -> monitoring.getNodePowerMeasurementEx(h, StatisticsDomainId.MEMORY)));
        // The memory reading is consumed like the platform one, leaving -1 in every field.
        assertPower(-1, -1, -1, -1, call(h -> monitoring.getNodePowerMeasurementEx(h, StatisticsDomainId.MEMORY)));
        // 60 s holds two 30 s samples: the newest two.
        call(h -> monitoring.setPowerSamplingPeriodEx(h, 60, StatisticsDomainId.DYNAMIC_CUPS_DATA));
        // The two newest samples are 35 and 50 W: min 35, max 50, current 50 as the newer one, and
        // their mean 42.5 is reported as 42.
        assertPower(42, 35, 50, 50, call(h -> monitoring.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)));
    }

    @Test
    void instantPowerAndInletTemperature() throws Exception
    {
        NodeMonitoring monitoring = (NodeMonitoring) identified();
        // Instant power and inlet temperature come back as whole numbers through the handler.
        assertEquals(230, call(monitoring::getNodeInstantaneousPowerData));
        assertEquals(23, call(monitoring::getNodeThermalMeasurement));
    }

    @Test
    void powerLimitIsSetReadAndRemoved() throws Exception
    {
        NodeMgmt node = identified();
        NodeControl control = (NodeControl) node;
        // The platform's draw range on the device is 0 to 750 W.
        PowerDrawRange range = (PowerDrawRange) call(h -> ((NodeMonitoring) node).getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(750, range.maxPowerDraw);
        assertEquals(0, range.minPowerDraw);

        call(h -> control.setNodePowerControlPolicy(h, new ControlPolicy(500)));
        // The limit lands in the first PowerControl entry's PowerLimit.
        assertEquals(500, limitOnDevice().asInt());
        assertEquals(500, ((ControlPolicy) call(control::getNodePowerControlPolicy)).getLimit());
        // 900 W exceeds the 750 W maximum and is refused as unsupported.
        assertInstanceOf(PluginUnsupportedOperationException.class, fails(h -> control.setNodePowerControlPolicy(h, new ControlPolicy(900))));

        call(control::removeNodePowerControlPolicy);
        // Removing leaves an explicit JSON null, after which reading the policy fails; setting it
        // again works.
        assertTrue(limitOnDevice().isNull());
        assertInstanceOf(PluginOperationFailedException.class, fails(control::getNodePowerControlPolicy));
        call(h -> control.setNodePowerControlPolicy(h, new ControlPolicy(500)));
        assertEquals(500, limitOnDevice().asInt());
    }

    private JsonNode limitOnDevice()
    {
        // Jackson's at() returns a missing node rather than null for an absent path, so isNull()
        // is true only for an explicit null.
        return resource("/redfish/v1/Chassis/1/Power").at("/PowerControl/0/PowerLimit/LimitInWatts");
    }

    @Test
    void locationIsWrittenAndReadBack() throws Exception
    {
        NodeMgmt node = node("password");
        call(node::connect);
        LocationInfo info = new LocationInfo();
        info.dataCenterName = "DC9";
        info.roomName = "R2";
        info.aisleName = "B";
        info.rackName = "RK1";
        info.rackSlot = 4;
        call(h -> node.setNodeLocationInfo(h, info));
        // The location fields are joined with "/" in this order, with the slot number last.
        assertEquals("DC9/R2/B/RK1/4", sysInfo(node).idracLocation);
    }

    @Test
    void healthAndInventory() throws Exception
    {
        NodeMonitoring monitoring = (NodeMonitoring) identified();
        String health = call(monitoring::getHealthData).toString();
        // Health lists each component with name, health and state, including a power supply in
        // warning and the overall system.
        assertTrue(health.contains("{\"Name\":\"PSU 2\",\"Health\":\"Warning\",\"State\":\"Enabled\"}"), health);
        assertTrue(health.contains("{\"Name\":\"System\",\"Health\":\"OK\""), health);
        String inventory = call(monitoring::getInventoryInformationMeasurement).toString();
        assertTrue(inventory.contains("\"Type\":\"Processor\",\"Name\":\"CPU 0\""), inventory);
        assertTrue(inventory.contains("\"Type\":\"Memory\""), inventory);
        // The capacity stays a full long value, beyond int range.
        assertTrue(inventory.contains("\"CapacityBytes\":960197124096"), inventory);
    }

    @Test
    void selEntriesWithinATimeRange() throws Exception
    {
        NodeMonitoring monitoring = (NodeMonitoring) identified();
        // The device log holds three entries in all.
        assertEquals(3, ((List<?>) call(monitoring::getSelLogEntryList)).size());
        ZonedDateTime end = ZonedDateTime.parse("2026-12-01T10:00:00Z");
        // The window is the 3600 s ending at end, and only one of the three entries falls inside
        // it.
        List<?> entries = (List<?>) call(h -> monitoring.getTimeLimitedSelLogEntryList(h, end, 3600L));
        assertEquals(1, entries.size());
        assertEquals("PSU 2 input lost", ((JsonNode) entries.get(0)).get("Message").asText());
        // The entity timestamp is the device's clock, 30 minutes after end.
        assertEquals(end.plusMinutes(30).toInstant(), ((ZonedDateTime) call(monitoring::getEntityTimeStamp)).toInstant());
    }

    private static void assertPower(int avg, int min, int max, int current, Object answer)
    {
        // All four fields are compared as one list, so a failure shows them together.
        PowerMeasurementData data = (PowerMeasurementData) answer;
        assertEquals(List.of(avg, min, max, current), List.of(data.avgValue, data.minValue, data.maxValue, data.currentValue));
    }
}

/*
 * Tests config validation. Each rejection case loads a fresh sample config, breaks one field, and
 * expects validateAndApplyDefaults to throw IllegalArgumentException with that exact message. A
 * second case checks which values are filled in or overwritten during validation.
 */
package org.example.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class FlinkCdcConfigTest {

    /**
     * A fresh load per call keeps one case's broken field out of the next.
     */
    private static FlinkCdcConfig sampleConfig() throws Exception {
        return ConfigLoader.load("application.yaml");
    }

    private static void assertRejected(Consumer<FlinkCdcConfig> change, String message) throws Exception {
        FlinkCdcConfig config = sampleConfig();
        change.accept(config);
        assertEquals(message, assertThrows(IllegalArgumentException.class, config::validateAndApplyDefaults).getMessage());
    }

    @Test
    void rejectsMissingRequiredFields() throws Exception {
        // A blank string such as " " or "" counts as missing just like null, and port 0 is
        // rejected as not positive.
        assertRejected(c -> c.setSource(null), "source config must be provided");
        assertRejected(c -> c.getSource().setHostname(" "), "source.hostname must be provided");
        assertRejected(c -> c.getSource().setPort(0), "source.port must be a positive integer");
        assertRejected(c -> c.getSource().setSlotName(null), "source.slotName must be provided");
        assertRejected(c -> c.getTarget().setRegion(null), "target.region must be provided");
        assertRejected(c -> c.getTarget().setCredentials(null), "target.credentials must be provided");
        assertRejected(c -> c.getTarget().getCredentials().setSecretAccessKey(""), "target.credentials.secretAccessKey must be provided");
        assertRejected(c -> c.setSnapshot(null), "snapshot must be provided");
        assertRejected(c -> c.getSnapshot().setMode(" "), "snapshot.mode must be provided");
    }

    @Test
    void appliesDefaultsAndDebeziumProperties() throws Exception {
        FlinkCdcConfig config = sampleConfig();
        config.setFilter(null);
        config.getCheckpoint().setInterval(-1);
        config.getSnapshot().setMode("never");
        // Validation replaces this database with polardb_internal_dynamodb and rebuilds the
        // Debezium properties, so debezium.extra is expected to be dropped.
        config.getSource().setDatabase("other");
        config.getSource().setDebeziumProperties(Map.of("debezium.extra", "x"));

        config.validateAndApplyDefaults();

        assertEquals("", config.getFilter().getWhiteTableSet());
        assertEquals("", config.getFilter().getBlackTableSet());
        // A checkpoint interval of -1 becomes 3000.
        assertEquals(3000, config.getCheckpoint().getInterval());
        assertEquals("polardb_internal_dynamodb", config.getSource().getDatabase());
        assertEquals("pgoutput", config.getSource().getDecodingPluginName());
        // snapshot.mode is copied from the snapshot section, heartbeat.interval.ms set to 300000
        // and slot.name to flink_dynamodb.
        assertEquals(Map.of("snapshot.mode", "never", "heartbeat.interval.ms", "300000", "slot.name", "flink_dynamodb"),
                config.getSource().getDebeziumProperties());
    }
}

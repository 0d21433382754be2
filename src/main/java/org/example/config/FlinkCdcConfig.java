/*
 * Holds the job settings bound from YAML, in nested source, target, filter, checkpoint and
 * snapshot sections whose bean accessors Jackson fills. After binding, validateAndApplyDefaults
 * must be called once. It rejects missing required fields with IllegalArgumentException, fills
 * defaults for filter and checkpoint, and overwrites some source fields with fixed values. It also
 * builds the source's Debezium property map from the snapshot mode and slot name, so that map
 * stays null until validation has run. The toString methods print the sections for logging, with
 * the source password masked.
 */
package org.example.config;

import java.util.HashMap;
import java.util.Map;

public class FlinkCdcConfig {
    private SourceConfig source;
    private TargetConfig target;
    private FilterConfig filter;
    private CheckpointConfig checkpoint;
    private SnapshotConfig snapshot;

    public SourceConfig getSource() { return source; }
    public void setSource(SourceConfig source) { this.source = source; }
    public TargetConfig getTarget() { return target; }
    public void setTarget(TargetConfig target) { this.target = target; }
    public FilterConfig getFilter() { return filter; }
    public void setFilter(FilterConfig filter) { this.filter = filter; }
    public CheckpointConfig getCheckpoint() { return checkpoint; }

    public void setCheckpoint(CheckpointConfig checkpoint) { this.checkpoint = checkpoint; }
    public SnapshotConfig getSnapshot() { return snapshot; }

    public void setSnapshot(SnapshotConfig snapshot) { this.snapshot = snapshot; }

    @Override
    public String toString() {
        return "FlinkCdcConfig{" +
                "source=" + source +
                ", target=" + target +
                ", filter=" + filter +
                ", checkpoint=" + checkpoint +
                ", snapshot=" + snapshot +
                '}';
    }

    /**
     * Connection and replication settings for the source; database, decodingPluginName and
     * debeziumProperties are replaced during validation whatever the YAML holds.
     */
    public static class SourceConfig {
        private String hostname;
        private int port;
        private String database;
        private String username;
        private String password;
        private String slotName;
        // PostgreSQL 解码插件名
        private String decodingPluginName;

        /**
         * Built by validateAndApplyDefaults from snapshot.mode and slotName; any map given in the
         * YAML is discarded there.
         */
        private Map<String, String> debeziumProperties;

        public String getHostname() { return hostname; }
        public void setHostname(String hostname) { this.hostname = hostname; }
        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }
        public String getDatabase() { return database; }
        public void setDatabase(String database) { this.database = database; }
        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
        public String getSlotName() { return slotName; }
        public void setSlotName(String slotName) { this.slotName = slotName; }
        public String getDecodingPluginName() { return decodingPluginName; }
        public void setDecodingPluginName(String decodingPluginName) { this.decodingPluginName = decodingPluginName; }

        public Map<String, String> getDebeziumProperties() {
            return debeziumProperties;
        }

        public void setDebeziumProperties(Map<String, String> debeziumProperties) {
            this.debeziumProperties = debeziumProperties;
        }

        @Override
        public String toString() {
            // The password is masked here, and slotName, decodingPluginName and debeziumProperties
            // are left out of the output.
            return "SourceConfig{" +
                    "hostname='" + hostname + '\'' +
                    ", port=" + port +
                    ", database='" + database + '\'' +
                    ", username='" + username + '\'' +
                    ", password='******'" +
                    '}';
        }
    }

    public static class TargetConfig {
        private String region;
        private String endpoint;
        private Credentials credentials;
        public String getRegion() { return region; }
        public void setRegion(String region) { this.region = region; }
        public String getEndpoint() { return endpoint; }
        public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
        public Credentials getCredentials() { return credentials; }
        public void setCredentials(Credentials credentials) { this.credentials = credentials; }
        @Override
        public String toString() {
            return "TargetConfig{" +
                    "region='" + region + '\'' +
                    ", endpoint=" + endpoint +
                    ", credentials=" + credentials +
                    '}';
        }
    }

    /**
     * Both sets are kept as raw strings; validation turns a missing value into an empty string
     * rather than leaving it null.
     */
    public static class FilterConfig {
        private String whiteTableSet;
        private String blackTableSet;
        public String getWhiteTableSet() { return whiteTableSet; }
        public void setWhiteTableSet(String whiteTableSet) { this.whiteTableSet = whiteTableSet; }
        public String getBlackTableSet() { return blackTableSet; }
        public void setBlackTableSet(String blackTableSet) { this.blackTableSet = blackTableSet; }

        @Override
        public String toString() {
            return "FilterConfig{" +
                    "whiteTableSet='" + whiteTableSet + '\'' +
                    ", blackTableSet='" + blackTableSet + '\'' +
                    '}';
        }
    }

    public static class CheckpointConfig {
        /**
         * A value of zero or below, including the zero left when the YAML omits the key, becomes
         * 3000 during validation.
         */
        private long interval;

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        @Override
        public String toString() {
            return "CheckpointConfig{" +
                    "interval='" + interval + '\'' +
                    '}';
        }
    }

    public static class SnapshotConfig {
        private String mode;

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        @Override
        public String toString() {
            return "SnapshotConfig{" +
                    "mode='" + mode + '\'' +
                    '}';
        }
    }

    /**
     * Validate mandatory fields and apply default values where appropriate.
     * Throws IllegalArgumentException on validation failure with a message that can help
     * locate the problem in the YAML.
     */
    public void validateAndApplyDefaults() {
        // source
        if (source == null) {
            throw new IllegalArgumentException("source config must be provided");
        }
        // isNullOrEmpty trims first, so a hostname made only of spaces is rejected too.
        if (isNullOrEmpty(source.hostname)) {
            throw new IllegalArgumentException("source.hostname must be provided");
        }
        // An omitted port fails here, since an int field that Jackson never sets stays at 0.
        if (source.port <= 0) {
            throw new IllegalArgumentException("source.port must be a positive integer");
        }
        // The database name is always set to this fixed value, so a database given in the YAML has
        // no effect.
        source.setDatabase("polardb_internal_dynamodb");

        if (isNullOrEmpty(source.username)) {
            throw new IllegalArgumentException("source.username must be provided");
        }
        if (isNullOrEmpty(source.password)) {
            throw new IllegalArgumentException("source.password must be provided");
        }
        if (isNullOrEmpty(source.getSlotName())) {
            throw new IllegalArgumentException("source.slotName must be provided");
        }

        // target
        if (target == null) {
            throw new IllegalArgumentException("target config must be provided");
        }
        // Only null is rejected here, so an empty or blank region passes, unlike the blank-aware
        // checks on the other strings.
        if (isNull(target.region)) {
            throw new IllegalArgumentException("target.region must be provided");
        }
        // Credentials must be present before their getters are called below, otherwise those calls
        // would throw NullPointerException.
        if (target.credentials == null) {
            throw new IllegalArgumentException("target.credentials must be provided");
        }
        // The access key id and secret access key get the same blank-aware check as the source
        // strings.
        if (isNullOrEmpty(target.credentials.getAccessKeyId())) {
            throw new IllegalArgumentException("target.credentials.accessKeyId must be provided");
        }
        if (isNullOrEmpty(target.credentials.getSecretAccessKey())) {
            throw new IllegalArgumentException("target.credentials.secretAccessKey must be provided");
        }
        // filter: apply empty string default if missing
        if (filter == null) {
            // A missing filter section is replaced by an empty one, whose two sets are then
            // defaulted below.
            filter = new FilterConfig();
        }
        // Missing sets become empty strings, so after validation these getters never return null.
        if (filter.getWhiteTableSet() == null) {
            filter.setWhiteTableSet("");
        }
        if (filter.getBlackTableSet() == null) {
            filter.setBlackTableSet("");
        }
        // checkpoint
        if (checkpoint == null) {
            // With no checkpoint section, a new one is created with the same 3000 default as a
            // non-positive interval.
            checkpoint = new CheckpointConfig();
            checkpoint.setInterval(3000);
        } else {
            // For example, an interval of -5 or 0 is replaced by 3000, while 10000 is kept.
            if (checkpoint.getInterval() <= 0) {
                checkpoint.setInterval(3000);
            }
        }

        // snapshot
        if (snapshot == null) {
            // The snapshot section is required and checked before the property map is built,
            // because that map reads snapshot.getMode().
            throw new IllegalArgumentException("snapshot must be provided");
        }
        if (isNullOrEmpty(snapshot.getMode())) {
            throw new IllegalArgumentException("snapshot.mode must be provided");
        }

        // builder default params
        source.setDecodingPluginName("pgoutput");

        // A new map is made on each call, so running validation again replaces the map instead of
        // merging into it. For slotName "s1" and mode "initial" it holds snapshot.mode=initial,
        // heartbeat.interval.ms=300000 and slot.name=s1.
        Map<String,String> debeziumProps = new HashMap<>();
        debeziumProps.put("snapshot.mode", snapshot.getMode());
        // The heartbeat interval is fixed here and cannot be set from the YAML.
        debeziumProps.put("heartbeat.interval.ms", "300000");
        debeziumProps.put("slot.name", source.getSlotName());

        // Set collected debezium properties to the SourceConfig so they can be used later
        this.source.setDebeziumProperties(debeziumProps);
    }

    /**
     * Returns true for null, "" or whitespace such as "  ", because trim reduces it to an empty
     * string.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Plain null test, used only for region, which lets empty strings through.
     */
    private boolean isNull(String s) {
        return s == null;
    }
}

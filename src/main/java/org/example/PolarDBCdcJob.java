/*
 * Builds and runs a Flink streaming job that copies PostgreSQL change events from PolarDB into
 * DynamoDB tables. main loads a YAML config, lets command-line arguments override the database and
 * DynamoDB credentials, and then settles which DynamoDB tables to sync and reads their hash and
 * range key names. A JDBC lookup supplies the long DynamoDB names of renamed tables, and these are
 * reversed to find which PostgreSQL tables to subscribe to. The CDC source is keyed by table and
 * feeds a DynamoDBSink that gets the same table-to-key map. The DynamoDB client used for discovery
 * is shut down before the stream starts.
 */
package org.example;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.api.java.utils.MultipleParameterTool;
import org.apache.flink.cdc.connectors.postgres.PostgreSQLSource;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.example.config.ConfigLoader;
import org.example.config.Credentials;
import org.example.config.FlinkCdcConfig;

public class PolarDBCdcJob {

    private static final Logger logger = LogManager.getLogger(PolarDBCdcJob.class);

    public static void main(String[] args) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

        MultipleParameterTool params = MultipleParameterTool.fromArgs(args);
        // Registering the parsed arguments as global job parameters makes them readable from
        // runtime functions through the execution config.
        env.getConfig().setGlobalJobParameters(params);

        try {
            // read optional args
            String configDir = "/flink/usrlib/";
            // Only the file name can be overridden, not the directory, so "--configfilename
            // prod.yaml" resolves to "/flink/usrlib/prod.yaml".
            String configFileName = "application.yaml";
            String ConfigFileNameFromArg = params.get("configfilename");
            if (!FlinkCdcConfig.isNullOrEmpty(ConfigFileNameFromArg)) {
                System.out.printf("[config] use flink config configfilename: %s\n", ConfigFileNameFromArg);
                configFileName = ConfigFileNameFromArg;
            }
            String configPath = configDir + configFileName;
            // params.get gives null for an absent argument, and each override below is skipped for
            // null or empty values, so the config file value stays.
            String PolarDBUsername = params.get("polardbusername");
            String PolarDBPassword = params.get("polardbpassword");
            String DynamoDBAK = params.get("dynamodbak");
            String DynamoDBSK = params.get("dynamodbsk");
            System.out.printf("[config] polardbusername=%s, polardbpassword=%s, dynamodbak=%s, dynamodbsk=%s, configpath=%s%n", PolarDBUsername, mask(PolarDBPassword), DynamoDBAK, mask(DynamoDBSK), configPath);

            // load config from config file
            FlinkCdcConfig config = ConfigLoader.load(configPath);

            // override config from args
            if (!FlinkCdcConfig.isNullOrEmpty(PolarDBUsername)) {
                System.out.printf("[config] use flink config polardbusername: %s\n", PolarDBUsername);
                config.getSource().setUsername(PolarDBUsername);
            }
            if (!FlinkCdcConfig.isNullOrEmpty(PolarDBPassword)) {
                System.out.printf("[config] use flink config polardbpassword: %s\n", mask(PolarDBPassword));
                config.getSource().setPassword(PolarDBPassword);
            }
            // The credentials object is created first so the access key and secret key setters
            // below, and the reads in the summary line, never dereference null.
            if (config.getTarget().getCredentials() == null) {
                config.getTarget().setCredentials(new Credentials());
            }
            if (!FlinkCdcConfig.isNullOrEmpty(DynamoDBAK)) {
                System.out.printf("[config] use flink config dynamodbak: %s\n", DynamoDBAK);
                config.getTarget().getCredentials().setAccessKeyId(DynamoDBAK);
            }
            if (!FlinkCdcConfig.isNullOrEmpty(DynamoDBSK)) {
                System.out.printf("[config] use flink config dynamodbsk: %s\n", mask(DynamoDBSK));
                config.getTarget().getCredentials().setSecretAccessKey(DynamoDBSK);
            }
            System.out.printf("[config] finally polardbusername=%s, polardbpassword=%s, dynamodbak=%s, dynamodbsk=%s%n", config.getSource().getUsername(), mask(config.getSource().getPassword()), config.getTarget().getCredentials().getAccessKeyId(), mask(config.getTarget().getCredentials().getSecretAccessKey()));

            System.out.println(config);
            // Runs after every override so it sees the final merged values; the checkpoint
            // interval read next comes from this validated config.
            config.validateAndApplyDefaults();

            // enable checkpoint
            env.enableCheckpointing(config.getCheckpoint().getInterval());

            // init table to pk map and compute final sync tables
            Set<String> whiteTables = parseTableSet(config.getFilter().getWhiteTableSet());
            Set<String> blackTables = parseTableSet(config.getFilter().getBlackTableSet());

            // Validate that not both whiteTableSet and blackTableSet are configured
            if (!whiteTables.isEmpty() && !blackTables.isEmpty()) {
                throw new IllegalArgumentException("filter.whiteTableSet and filter.blackTableSet cannot be both configured");
            }

            AmazonDynamoDB dynamoDBClient = createDynamoDBClient(config.getTarget());
            Map<String, PrimaryKey> syncTableMap;
            // The try/finally shuts the discovery client down even when listing or describing a
            // table throws; the client is used for nothing else here.
            try {
                syncTableMap = computeTableSet(dynamoDBClient, whiteTables, blackTables);
            } finally {
                shutdownDynamoDBClient(dynamoDBClient);
            }

            // Load table name mappings and convert DynamoDB names back to PolarDB names
            Map<String, String> tableNameMappings = loadTableNameMappings(config.getSource());
            // Inverts postgres name to DynamoDB name so a long DynamoDB name can be traced back;
            // if two postgres tables mapped to the same DynamoDB name, only one survives.
            Map<String, String> reverseTableNameMappings = new HashMap<>();
            for (Map.Entry<String, String> entry : tableNameMappings.entrySet()) {
                reverseTableNameMappings.put(entry.getValue(), entry.getKey());
            }

            // Convert DynamoDB table names back to PolarDB table names for source subscription
            List<String> tableList = new ArrayList<>();
            FlinkCdcConfig.SourceConfig sourceConfig = config.getSource();
            for (String dynamoName : syncTableMap.keySet()) {
                // Only convert if the table was renamed (length > 63)
                String pgName = dynamoName.length() > 63 ? reverseTableNameMappings.get(dynamoName) : dynamoName;
                if (pgName != null) {
                    // Escape $ for RegExp
                    String safeRegex = pgName.replace("$", "\\$");
                    tableList.add(sourceConfig.getUsername() + "." + safeRegex);
                } else {
                    throw new IllegalStateException("No PolarDB table mapping found for DynamoDB table: " + dynamoName);
                }
            }

            // Create PostgreSQL source with the built-in deserializer and table name mappings
            SourceFunction<ChangeEvent> source = createSource(sourceConfig, tableNameMappings, tableList);

            DynamoDBSink dynamoDBSink = new DynamoDBSink(config.getTarget().getRegion(), config.getTarget().getEndpoint(), config.getTarget().getCredentials().getAccessKeyId(), config.getTarget().getCredentials().getSecretAccessKey(), syncTableMap);
            System.out.println("Create Sink successfully!");

            // Configure stream
            env.addSource(source).map(event -> {
                logger.info("Received ChangeEvent: {}", event);
                return event;
            }).keyBy(ChangeEvent::getTable).addSink(dynamoDBSink);

            env.execute("Postgres CDC Print Job");
        } catch (Exception e) {
            System.err.printf("An exception occurred: %s%n", e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    // Hides a secret value in console output
    private static String mask(String secret) {
        // Any non-null secret, even an empty one, prints as six asterisks, while null stays null
        // so an unset value remains visible in the logs.
        return secret == null ? null : "******";
    }

    /**
     * Copies the configured Debezium properties into a Properties object and wires the
     * ChangeEventDeserialization with the name mappings so emitted events can carry DynamoDB table
     * names.
     */
    private static SourceFunction<ChangeEvent> createSource(FlinkCdcConfig.SourceConfig sourceConfig, Map<String, String> tableNameMappings, List<String> tableList) {
        // Build debezium properties
        Properties debeziumProperties = new Properties();
        if (sourceConfig.getDebeziumProperties() != null) {
            sourceConfig.getDebeziumProperties().forEach(debeziumProperties::setProperty);
        }

        // Build source with the built-in ChangeEventDeserialization and table name mappings
        PostgreSQLSource.Builder<ChangeEvent> builder = PostgreSQLSource.<ChangeEvent>builder()
            .hostname(sourceConfig.getHostname())
            .port(sourceConfig.getPort())
            .database(sourceConfig.getDatabase())
            .username(sourceConfig.getUsername())
            .password(sourceConfig.getPassword())
            .decodingPluginName(sourceConfig.getDecodingPluginName())
            .deserializer(new ChangeEventDeserialization(tableNameMappings))
            .debeziumProperties(debeziumProperties);

        // With an empty list no table filter is set and the builder's default applies.
        if (!tableList.isEmpty()) {
            logger.info("[createSource] tableList = {}", tableList);
            builder.tableList(tableList.toArray(new String[0]));
        }

        return builder.build();
    }


    /**
     * Splits on commas and trims each entry, so "a, b" gives {"a", "b"}; null or blank input
     * yields an immutable empty set.
     */
    private static Set<String> parseTableSet(String tableSetStr) {
        if (tableSetStr == null || tableSetStr.trim().isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> tableSet = new HashSet<>();
        for (String t : tableSetStr.split(",")) {
            tableSet.add(t.trim());
        }
        return tableSet;
    }

    /**
     * Uses static credentials taken from the target config, which main has already ensured is not
     * null.
     */
    public static AmazonDynamoDB createDynamoDBClient(FlinkCdcConfig.TargetConfig targetConfig) {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(
                targetConfig.getCredentials().getAccessKeyId(),
                targetConfig.getCredentials().getSecretAccessKey()
        );

        AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds));

        // With a custom endpoint the region is passed as the signing region of the endpoint
        // configuration; without one the client resolves the region's default endpoint.
        if (targetConfig.getEndpoint() != null && !targetConfig.getEndpoint().isEmpty()) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                    targetConfig.getEndpoint(),
                    targetConfig.getRegion()
            ));
        } else {
            builder.withRegion(targetConfig.getRegion());
        }

        return builder.build();
    }

    public static void shutdownDynamoDBClient(AmazonDynamoDB dynamoDBClient) {
        // Null-tolerant so it can run in a finally block whatever state the caller reached.
        if (dynamoDBClient != null) {
            dynamoDBClient.shutdown();
        }
    }

    /**
     * Returns DynamoDB table name to key schema for every table to sync; one describeTable call is
     * made per table, so a whitelisted name that does not exist makes the SDK throw and aborts
     * startup.
     */
    private static Map<String, PrimaryKey> computeTableSet(AmazonDynamoDB dynamoDBClient, Set<String> whiteTables, Set<String> blackTables) {
        // Compute final sync table set
        Set<String> tableNames = new HashSet<>();
        // A whitelist is taken as-is and the blacklist is not consulted; only without a whitelist
        // are all tables listed.
        if (!whiteTables.isEmpty()) {
            System.out.println("Using whiteTables as final sync tables.");
            tableNames = whiteTables;
        } else {
            String lastEvaluatedTableName = null;
            // ListTables is paged: each response's last evaluated table name starts the next page,
            // and the loop ends when it comes back null.
            do {
                ListTablesResult listResult;
                if (lastEvaluatedTableName == null) {
                    listResult = dynamoDBClient.listTables();
                } else {
                    listResult = dynamoDBClient.listTables(lastEvaluatedTableName);
                }
                tableNames.addAll(listResult.getTableNames());
                lastEvaluatedTableName = listResult.getLastEvaluatedTableName();
            } while (lastEvaluatedTableName != null);

            // Remove any blacklisted tables
            if (!blackTables.isEmpty()) {
                // Blacklist names absent from the account are ignored by removeAll.
                tableNames.removeAll(blackTables);
            }
        }

        // Log final table list that will be synced
        System.out.println("Final tables to sync: " + tableNames);

        // Scan DynamoDB to build primary key strcuture map for all target tables
        Map<String, PrimaryKey> tableMap = new HashMap<>();
        for (String tableName : tableNames) {
            DescribeTableRequest describeRequest = new DescribeTableRequest().withTableName(tableName);
            DescribeTableResult describeResult = dynamoDBClient.describeTable(describeRequest);
            
            List<KeySchemaElement> keySchemaList = describeResult.getTable().getKeySchema();
            String hashKey = null;
            String rangeKey = null;
            
            // A key schema holds one HASH element and at most one RANGE element; an absent RANGE
            // leaves rangeKey null.
            for (KeySchemaElement elem : keySchemaList) {
                if ("HASH".equals(elem.getKeyType())) {
                    hashKey = elem.getAttributeName();
                } else if ("RANGE".equals(elem.getKeyType())) {
                    rangeKey = elem.getAttributeName();
                }
            }
            
            // HASH key is mandatory; rangeKey may be null (tables with only hash key)
            if (hashKey == null) {
                throw new IllegalStateException("Table=" + tableName + " has no HASH key which is mandatory");
            }
            
            System.out.printf("Table=%s, HashKey=%s, RangeKey=%s%n", tableName, hashKey, rangeKey);
            // The resulting map goes to the sink and also decides which source tables are
            // subscribed.
            tableMap.put(tableName, new PrimaryKey(hashKey, rangeKey));
        }
        return tableMap;
    }

    /**
     * Loads table name mappings from PolarDB's polar_dynamodb_table_meta table.
     * Only reads entries where DynamoDB table name length > 63 (i.e., truncated/renamed tables).
     *
     * @param sourceConfig source database configuration
     * @return map of postgres_table_name -> dynamodb_table_name
     */
    private static Map<String, String> loadTableNameMappings(FlinkCdcConfig.SourceConfig sourceConfig) {
        // Connects to the fixed polardb_internal_dynamodb database on the configured host and port
        // with the source credentials, not to the configured source database.
        String jdbcUrl = String.format("jdbc:postgresql://%s:%d/polardb_internal_dynamodb",
            sourceConfig.getHostname(), sourceConfig.getPort());
        String sql = "SELECT postgres_table_name, dynamodb_table_name " +
            "FROM polar_dynamodb.polar_dynamodb_table_meta " +
            "WHERE LENGTH(dynamodb_table_name) > 63";
        Map<String, String> mappings = new HashMap<>();
        try (Connection conn = DriverManager.getConnection(jdbcUrl, sourceConfig.getUsername(), sourceConfig.getPassword());
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // If a postgres table name appeared twice, the last row read would win.
            while (rs.next()) {
                mappings.put(rs.getString("postgres_table_name"), rs.getString("dynamodb_table_name"));
            }
            logger.info("[loadTableNameMappings] Loaded {} table name mapping(s)", mappings.size());
        } catch (Exception e) {
            // Any failure, including connection or missing table, is wrapped and ends startup,
            // since without the mappings long names could not be resolved.
            throw new RuntimeException("[loadTableNameMappings] Failed to load from " + jdbcUrl, e);
        }
        return mappings;
    }
}

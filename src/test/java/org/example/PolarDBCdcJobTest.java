/*
 * Runs the CDC job end to end against a PostgreSQL database on localhost:5432 and a DynamoDB
 * endpoint on localhost:8000. One test builds source tables and matching DynamoDB tables, starts
 * the job in a background thread, and polls DynamoDB until the snapshot and then later inserts,
 * updates and deletes show up. The other runs main in the foreground with bad filter or mapping
 * settings and checks the exception it throws. Both tests share the JDBC connection and DynamoDB
 * client opened once in connect and closed in disconnect.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the job as users start it, against the stand-ins started by stubs/start.sh.
 */
class PolarDBCdcJobTest {
    /**
     * 65 characters, longer than PostgreSQL's 63-character identifier limit, so it can only be a
     * DynamoDB name, reached through the meta table row that maps longsrc to it.
     */
    private static final String LONG_NAME = "long_" + "x".repeat(60);
    /**
     * 69 characters, and no meta table row ever maps to it, which drives the missing-mapping
     * error.
     */
    private static final String UNMAPPED_NAME = "unmapped_" + "y".repeat(60);

    private static Connection db;
    private static AmazonDynamoDB dynamo;

    @BeforeAll
    static void connect() throws Exception {
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/polardb_internal_dynamodb", "polaruser", "polarpass");
        dynamo = AmazonDynamoDBClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://localhost:8000", "us-east-1"))
                .build();
    }

    @AfterAll
    static void disconnect() throws Exception {
        db.close();
        dynamo.shutdown();
    }

    @Test
    @Timeout(300)
    void syncsSnapshotThenChanges() throws Exception {
        // Dropping first lets the test rerun from empty tables.
        sql("DROP TABLE IF EXISTS items, orders, skipped, longsrc");
        sql("CREATE TABLE items(id int PRIMARY KEY, name text, price numeric, active boolean, data bytea, note text)");
        sql("CREATE TABLE orders(customer text, order_no int, amount int, PRIMARY KEY (customer, order_no))");
        sql("CREATE TABLE skipped(id int PRIMARY KEY)");
        sql("CREATE TABLE longsrc(id int PRIMARY KEY, name text)");
        // Row 1 covers a numeric with scale, a two-byte bytea and a NULL note; row 2 an
        // integer-valued numeric and a NULL bytea.
        sql("INSERT INTO items VALUES (1, 'apple', 1.25, true, '\\x0102', NULL), (2, 'pear', 2, false, NULL, 'n')");
        sql("INSERT INTO orders VALUES ('ann', 1, 10), ('bob', 2, 3)");
        sql("INSERT INTO skipped VALUES (1)");
        sql("INSERT INTO longsrc VALUES (1, 'long')");
        // Delete then insert keeps exactly one mapping row for longsrc across reruns.
        sql("DELETE FROM polar_dynamodb.polar_dynamodb_table_meta WHERE postgres_table_name = ?", "longsrc");
        sql("INSERT INTO polar_dynamodb.polar_dynamodb_table_meta VALUES (?, ?)", "longsrc", LONG_NAME);
        // Removes a slot left by an earlier run so it does not carry over into this one.
        sql("SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = ?", "sync_test");
        // DynamoDB tables must exist before the job starts; key types follow the columns, numeric
        // id and order_no, string customer.
        createTable("items", "id", "N", null);
        createTable("orders", "customer", "S", "order_no");
        createTable("skipped", "id", "N", null);
        createTable(LONG_NAME, "id", "N", null);

        // Runs in the background so this thread can poll while the job keeps streaming; skipped is
        // excluded by the filter.
        runMain("sync-test.yaml", "sync_test", "initial", "blackTableSet: skipped", false);

        // await has no limit of its own; the 300-second @Timeout ends the test if these rows never
        // arrive.
        await(() -> item("items", "id", "2", null) != null && item("orders", "customer", "bob", "2") != null
                && item(LONG_NAME, "id", "1", null) != null);
        Map<String, AttributeValue> apple = item("items", "id", "1", null);
        // numeric 1.25 arrives as N "1.25", bytea '\x0102' as bytes 1 and 2, and the NULL note
        // leaves no attribute at all.
        assertEquals("1.25", apple.get("price").getN());
        assertTrue(apple.get("active").getBOOL());
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2}), apple.get("data").getB());
        assertFalse(apple.containsKey("note"));

        // These changes happen after the snapshot, so they reach DynamoDB through the replication
        // stream.
        sql("INSERT INTO items VALUES (3, 'plum', 0.5, true, NULL, NULL)");
        sql("UPDATE items SET name = 'green apple' WHERE id = 1");
        sql("DELETE FROM items WHERE id = 2");
        sql("UPDATE orders SET amount = 11 WHERE customer = 'ann'");
        sql("DELETE FROM orders WHERE customer = 'bob'");
        sql("UPDATE longsrc SET name = 'longer' WHERE id = 1");

        // Deletes are checked by the item being gone, and the renamed table by its updated name
        // value.
        await(() -> item("items", "id", "3", null) != null && item("items", "id", "2", null) == null
                && item("orders", "customer", "bob", "2") == null
                && "longer".equals(item(LONG_NAME, "id", "1", null).get("name").getS()));
        assertEquals("green apple", item("items", "id", "1", null).get("name").getS());
        assertEquals("11", item("orders", "customer", "ann", "1").get("amount").getN());
        // The excluded table exists on both sides yet receives no items.
        assertEquals(0, dynamo.scan(new ScanRequest("skipped")).getCount());
    }

    @Test
    void mainFailsOnConfigurationErrors() throws Exception {
        // Foreground, so the exception from main reaches assertThrows; both filter lists are set
        // at once.
        Exception both = assertThrows(IllegalArgumentException.class,
                () -> runMain("both-lists.yaml", "error_test", "never", "whiteTableSet: items\n  blackTableSet: skipped", true));
        assertEquals("filter.whiteTableSet and filter.blackTableSet cannot be both configured", both.getMessage());

        // The DynamoDB table exists, but with no meta row mapping a PolarDB table to it main must
        // fail; finally drops it even when the assertion fails.
        createTable(UNMAPPED_NAME, "id", "N", null);
        try {
            Exception unmapped = assertThrows(IllegalStateException.class,
                    () -> runMain("unmapped.yaml", "error_test", "never", "whiteTableSet: " + UNMAPPED_NAME, true));
            assertEquals("No PolarDB table mapping found for DynamoDB table: " + UNMAPPED_NAME, unmapped.getMessage());
        } finally {
            dropTable(UNMAPPED_NAME);
        }
    }

    /**
     * Writes the config into /flink/usrlib/, with no credentials section, and runs main with it and
     * the PolarDB and DynamoDB keys as arguments: in the background, or in the foreground.
     */
    private static void runMain(String fileName, String slotName, String snapshotMode, String filter, boolean foreground) throws Exception {
        // main reads the config file by name from this directory.
        Files.createDirectories(Path.of("/flink/usrlib"));
        Files.writeString(Path.of("/flink/usrlib", fileName), "source:\n  hostname: localhost\n  port: 5432\n  slotName: " + slotName
                + "\ntarget:\n  region: us-east-1\n  endpoint: http://localhost:8000\nfilter:\n  " + filter
                + "\ncheckpoint:\n  interval: 1000\nsnapshot:\n  mode: " + snapshotMode + "\n");
        String[] args = {"--configfilename", fileName, "--polardbusername", "polaruser", "--polardbpassword", "polarpass",
                "--dynamodbak", "test", "--dynamodbsk", "test"};
        // A daemon thread does not keep the JVM alive once tests end; an exception from main is
        // rethrown only in that thread and does not fail the test by itself.
        if (!foreground) {
            Thread job = new Thread(() -> {
                try {
                    PolarDBCdcJob.main(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            job.setDaemon(true);
            job.start();
            return;
        }
        PolarDBCdcJob.main(args);
    }

    /**
     * Each value is bound as a string to the next placeholder, in order.
     */
    private static void sql(String statement, String... values) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Recreates the table from scratch; the hash key type is given by the caller, while a range
     * key is always numeric.
     */
    private static void createTable(String name, String hashKey, String hashType, String rangeKey) throws Exception {
        dropTable(name);
        CreateTableRequest request = new CreateTableRequest().withTableName(name)
                .withKeySchema(new KeySchemaElement(hashKey, "HASH"))
                .withAttributeDefinitions(new AttributeDefinition(hashKey, hashType))
                .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L));
        if (rangeKey != null) {
            request.withKeySchema(new KeySchemaElement(rangeKey, "RANGE")).withAttributeDefinitions(new AttributeDefinition(rangeKey, "N"));
        }
        dynamo.createTable(request);
        // Waits up to 10 seconds, polling every 100 ms, until the table is active.
        TableUtils.waitUntilActive(dynamo, name, 10_000, 100);
    }

    /**
     * Polls describeTable until it throws ResourceNotFoundException, which also ends the loop at
     * once for a table that never existed.
     */
    private static void dropTable(String name) throws Exception {
        try {
            dynamo.deleteTable(name);
            while (true) {
                dynamo.describeTable(name);
                Thread.sleep(100);
            }
        } catch (ResourceNotFoundException gone) {
            // deleted, or never there
        }
    }

    private static Map<String, AttributeValue> item(String table, String hashKey, String hashValue, String rangeValue) {
        // Only the customer hash key is a string; every other hash key is numeric, and the range
        // key is always order_no. getItem yields null when no item matches.
        AttributeValue hash = "customer".equals(hashKey) ? new AttributeValue(hashValue) : new AttributeValue().withN(hashValue);
        Map<String, AttributeValue> key = rangeValue == null ? Map.of(hashKey, hash)
                : Map.of(hashKey, hash, "order_no", new AttributeValue().withN(rangeValue));
        return dynamo.getItem(table, key).getItem();
    }

    /**
     * Polls every 500 ms with no limit of its own.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(500);
        }
    }
}

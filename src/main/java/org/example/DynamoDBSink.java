/*
 * Writes each change event to the DynamoDB table it names, one request per event. open builds a
 * client from the region, endpoint and key pair kept in plain serializable fields, invoke turns
 * the row's non-null columns into attribute values and then either puts the whole item or deletes
 * it by key, and close shuts the client down. A delete looks up the table's key names in
 * tableKeys, so every table that can receive a delete needs an entry there.
 */
package org.example;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import io.debezium.data.Envelope;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.example.config.Credentials;
import org.example.config.FlinkCdcConfig;

/**
 * Writes each ChangeEvent to the DynamoDB table of the same name: the whole row on insert,
 * snapshot read and update, a delete by the table's primary key on delete.
 */
public class DynamoDBSink extends RichSinkFunction<ChangeEvent> {
    private static final long serialVersionUID = 1L;

    private final String region;
    private final String endpoint;
    private final String accessKeyId;
    private final String secretAccessKey;
    /**
     * DynamoDB table name to its hash and optional range key names; read only when deleting.
     */
    private final Map<String, PrimaryKey> tableKeys;

    /**
     * Not serialized with the function; built in open on each task and null until then.
     */
    private transient AmazonDynamoDB dynamoDBClient;

    public DynamoDBSink(String region, String endpoint, String accessKeyId, String secretAccessKey, Map<String, PrimaryKey> tableKeys) {
        this.region = region;
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.tableKeys = tableKeys;
    }

    @Override
    public void open(OpenContext openContext) {
        // The fields are packed back into a TargetConfig so the client comes from the same factory
        // the job itself uses.
        Credentials credentials = new Credentials();
        credentials.setAccessKeyId(accessKeyId);
        credentials.setSecretAccessKey(secretAccessKey);
        FlinkCdcConfig.TargetConfig targetConfig = new FlinkCdcConfig.TargetConfig();
        targetConfig.setRegion(region);
        targetConfig.setEndpoint(endpoint);
        targetConfig.setCredentials(credentials);
        dynamoDBClient = PolarDBCdcJob.createDynamoDBClient(targetConfig);
    }

    @Override
    public void invoke(ChangeEvent event, Context context) {
        Map<String, AttributeValue> item = new HashMap<>();
        // A SQL NULL is left out of the item
        event.getData().forEach((column, value) -> {
            // Leaving null columns out means a put stores an item without those attributes,
            // replacing any earlier value they had.
            if (value != null) {
                item.put(column, toAttributeValue(value));
            }
        });

        if (event.getOperation() == Envelope.Operation.DELETE) {
            PrimaryKey primaryKey = tableKeys.get(event.getTable());
            Map<String, AttributeValue> key = new HashMap<>();
            // Key values are taken from the deleted row's before-image. For a delete of orders
            // ('bob', 2) the key is customer as S "bob" and order_no as N "2".
            key.put(primaryKey.getHashKeyName(), item.get(primaryKey.getHashKeyName()));
            if (primaryKey.getRangeKeyName() != null) {
                key.put(primaryKey.getRangeKeyName(), item.get(primaryKey.getRangeKeyName()));
            }
            dynamoDBClient.deleteItem(event.getTable(), key);
        } else {
            // Insert, snapshot read and update all overwrite the whole item under its key, so an
            // update writes every column of the after-image, not just the changed ones.
            dynamoDBClient.putItem(event.getTable(), item);
        }
    }

    private static AttributeValue toAttributeValue(Object value) {
        // toPlainString keeps exponent notation out of the number string, so a value held as 1E+2
        // is written as "100"; 1.25 stays "1.25".
        if (value instanceof BigDecimal) {
            return new AttributeValue().withN(((BigDecimal) value).toPlainString());
        }
        // Integer, Long, Double and other boxed numbers use their own decimal text.
        if (value instanceof Number) {
            return new AttributeValue().withN(value.toString());
        }
        if (value instanceof Boolean) {
            return new AttributeValue().withBOOL((Boolean) value);
        }
        // bytea columns arrive as byte arrays and are stored as binary attributes.
        if (value instanceof byte[]) {
            return new AttributeValue().withB(ByteBuffer.wrap((byte[]) value));
        }
        // Strings, and any other value such as a struct's text form, are stored as S.
        return new AttributeValue().withS(value.toString());
    }

    @Override
    public void close() {
        // Releases the client built in open.
        PolarDBCdcJob.shutdownDynamoDBClient(dynamoDBClient);
    }
}

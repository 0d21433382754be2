package org.example;

import io.debezium.data.Envelope;
import io.debezium.data.SpecialValueDecimal;
import io.debezium.data.VariableScaleDecimal;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.cdc.debezium.DebeziumDeserializationSchema;
import org.apache.flink.util.Collector;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Turns each Debezium change record into a ChangeEvent named after its DynamoDB table: the mapped
 * name for a renamed table, else the PolarDB table name.
 */
public class ChangeEventDeserialization implements DebeziumDeserializationSchema<ChangeEvent> {
    private static final long serialVersionUID = 1L;

    /**
     * PolarDB table name to DynamoDB table name, for tables whose DynamoDB name is too long.
     */
    private final Map<String, String> tableNameMappings;

    public ChangeEventDeserialization(Map<String, String> tableNameMappings) {
        this.tableNameMappings = tableNameMappings;
    }

    @Override
    public void deserialize(SourceRecord record, Collector<ChangeEvent> out) {
        Envelope.Operation operation = Envelope.operationFor(record);
        Struct value = (Struct) record.value();
        // A delete carries only the before image and its after struct is null, so reading AFTER
        // for a delete would fail on row.schema().
        Struct row = value.getStruct(operation == Envelope.Operation.DELETE ? Envelope.FieldName.BEFORE : Envelope.FieldName.AFTER);
        // This is the bare table name, the key of tableNameMappings; a table with no entry keeps
        // its own name as the DynamoDB table name.
        String pgTable = value.getStruct(Envelope.FieldName.SOURCE).getString("table");

        Map<String, Object> data = new LinkedHashMap<>();
        for (Field field : row.schema().fields()) {
            data.put(field.name(), toPlainValue(row.get(field)));
        }
        out.collect(new ChangeEvent(tableNameMappings.getOrDefault(pgTable, pgTable), operation, data));
    }

    // Replaces values that cannot cross Flink's operators as they are: numeric with no fixed scale
    // and bytea.
    private static Object toPlainValue(Object value) {
        if (value instanceof Struct) {
            Struct struct = (Struct) value;
            if (VariableScaleDecimal.LOGICAL_NAME.equals(struct.schema().name())) {
                SpecialValueDecimal decimal = VariableScaleDecimal.toLogical(struct);
                // A value with no decimal form, such as NaN or infinity, goes on as its string
                // instead.
                return decimal.getDecimalValue().isPresent() ? decimal.getDecimalValue().get() : decimal.toString();
            }
            // Any other struct goes on as its toString text and lands in DynamoDB as a string.
            return struct.toString();
        }
        if (value instanceof ByteBuffer) {
            // Reading from a duplicate leaves the record's own buffer position where it was.
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        return value;
    }

    @Override
    public TypeInformation<ChangeEvent> getProducedType() {
        return TypeInformation.of(ChangeEvent.class);
    }
}

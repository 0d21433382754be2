package org.example;

import io.debezium.data.Envelope;

import java.io.Serializable;
import java.util.Map;

/**
 * One captured change: the DynamoDB table it goes to, the operation, and the row's column values
 * (the row after the change, or before it for a delete).
 */
public class ChangeEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String table;
    private final Envelope.Operation operation;
    /**
     * Column name to value, in column order when built by ChangeEventDeserialization; a null value
     * stands for SQL NULL and is left out of the DynamoDB item.
     */
    private final Map<String, Object> data;

    public ChangeEvent(String table, Envelope.Operation operation, Map<String, Object> data) {
        this.table = table;
        this.operation = operation;
        this.data = data;
    }

    public String getTable() {
        return table;
    }

    public Envelope.Operation getOperation() {
        return operation;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ChangeEvent{" +
                "table='" + table + '\'' +
                ", operation=" + operation +
                ", data=" + data +
                '}';
    }
}

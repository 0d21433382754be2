/*
 * Immutable, serializable pair of DynamoDB key attribute names for one table, built during table
 * discovery and passed to the sink.
 */
package org.example;

import java.io.Serializable;

/**
 * Structure to hold DynamoDB table primary key information.
 */
public class PrimaryKey implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String hashKeyName;
    /**
     * Null when the table is keyed by hash alone; toString then prints rangeKey='null'.
     */
    private final String rangeKeyName;
    
    public PrimaryKey(String hashKeyName, String rangeKeyName) {
        this.hashKeyName = hashKeyName;
        this.rangeKeyName = rangeKeyName;
    }
    
    public String getHashKeyName() {
        return hashKeyName;
    }
    
    public String getRangeKeyName() {
        return rangeKeyName;
    }
    
    @Override
    public String toString() {
        return "PrimaryKeyStructure{" +
                "hashKey='" + hashKeyName + '\'' +
                ", rangeKey='" + rangeKeyName + '\'' +
                '}';
    }
}

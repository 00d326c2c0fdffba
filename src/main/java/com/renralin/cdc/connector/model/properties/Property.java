/*
 * Holds a value with a type and name fixed at construction; the value stays null until withValue
 * sets it, and withValue returns the same object so calls can be chained.
 */
package com.renralin.cdc.connector.model.properties;

import com.renralin.cdc.connector.mappers.FieldType;

/**
 * A named, typed value.
 */
public class Property {

    private final FieldType type;
    private final String name;
    private String value;

    public Property(FieldType type, String name) {
        this.type = type;
        this.name = name;
    }

    public Property withValue(String value) {
        this.value = value;
        return this;
    }

    public FieldType getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}

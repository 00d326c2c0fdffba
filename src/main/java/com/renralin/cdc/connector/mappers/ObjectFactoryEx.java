package com.renralin.cdc.connector.mappers;

/**
 * Object factory that creates every column as a ColumnFieldEx, both when mapper.xml is read and
 * when GGExit builds a mapper itself.
 */
public class ObjectFactoryEx extends ObjectFactory {

    @Override
    public ColumnFieldEx createColumnField() {
        return new ColumnFieldEx();
    }
}

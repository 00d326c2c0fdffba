package com.renralin.cdc.connector.mappers;

/**
 * A mapped column together with its index in the table metadata, which GGExit sets when metadata
 * arrives and the mapper passes to DsOperation.getColumn.
 */
public class ColumnFieldEx extends ColumnField {

    /**
     * Zero-based place of the column in the table metadata; a short holds at most 32767.
     */
    private short index;

    public short getIndex() {
        return this.index;
    }

    public void setIndex(short index) {
        this.index = index;
    }
}

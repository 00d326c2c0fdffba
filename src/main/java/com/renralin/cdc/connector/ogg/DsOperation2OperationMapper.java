/*
 * Converts one GoldenGate DsOperation into the connector's Operation model, driven by the mapper
 * configuration's column list. Each configured column's index selects the DsColumn, and its target
 * becomes the output column name. Inserts carry after values. Updates carry after values, before
 * values and per-column change flags, and an update becomes null when no column reports a change.
 * Deletes carry only columns that have a before value. Afterwards, position and timing fields and
 * constant columns are added to any non-null result.
 */
package com.renralin.cdc.connector.ogg;

import com.renralin.cdc.connector.mappers.ColumnField;
import com.renralin.cdc.connector.mappers.ColumnFieldEx;
import com.renralin.cdc.connector.mappers.ConstantField;
import com.renralin.cdc.connector.mappers.MapperConfig;
import com.renralin.cdc.connector.model.Col;
import com.renralin.cdc.connector.model.Cols;
import com.renralin.cdc.connector.model.Operation;

import java.util.Iterator;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DsOperation to Operation Mapper
 */
public class DsOperation2OperationMapper {

    static final Logger LOGGER = LoggerFactory.getLogger(DsOperation2OperationMapper.class);

    /**
     * Mapper columns must be ColumnFieldEx entries whose index has already been set from table
     * metadata. A failing cast or lookup surfaces as a RuntimeException. An operation letter other
     * than I, U or D matches no case, so the result has no type and no columns until the constants
     * are appended below.
     */
    protected Operation process(DsOperation op, MapperConfig mapperConfig) {


        Operation operation = new Operation().withCols(new Cols());

        LOGGER.info("Processing Operation type - {} ", op);
        /**
         * The Loop to process the output columns as defined in the mapper configuration
         */
        try {
            operation.setSchema(op.getTableName().getSchemaName());
            operation.setTable(op.getTableName().getShortName());

            switch (op.getOperationType().getCharID()) {
                case 'I':
                    operation.withType("I");
                    Iterator<ColumnField> columnFieldIterator = mapperConfig.getColumn().iterator();
                    while (columnFieldIterator.hasNext()) {
                        ColumnFieldEx columnField = (ColumnFieldEx) columnFieldIterator.next();
                        DsColumn dsColumn = op.getColumn(columnField.getIndex());
                        LOGGER.debug("Column : {} : {}", columnField.getSrc(), dsColumn);
                        Col col = new Col()
                                .withName(columnField.getTarget())
                                .withCDATA(columnField.getIsCDATA())
                                .withChanged(false);

                        // The text "null", in any letter case, is treated as a SQL null, so the
                        // column is added with no value rather than the literal string.
                        if (dsColumn.hasAfterValue() && !dsColumn.getAfter().getValue().equalsIgnoreCase("null")) {
                            col.setValue(dsColumn.getAfter().getValue());
                        }
                        operation.getCols().withCol(col);
                    }
                    break;
                case 'U':
                    operation.withType("U");
                    // Running flag, true once any earlier column reported a change. Each new Col
                    // starts with this flag, and it stays on the Col only when the column has
                    // neither a before nor an after value.
                    boolean columnChanged = false;
                    columnFieldIterator = mapperConfig.getColumn().iterator();
                    while (columnFieldIterator.hasNext()) {
                        ColumnFieldEx columnField = (ColumnFieldEx) columnFieldIterator.next();

                        DsColumn dsColumn = op.getColumn(columnField.getIndex());
                        Col col = new Col()
                                .withName(columnField.getTarget())
                                .withCDATA(columnField.getIsCDATA())
                                .withChanged(columnChanged);
                        LOGGER.debug("Processing Column : {}, {}", columnField.getTarget(), dsColumn);
                        // GoldenGate's own change indicator; this alone, not the value comparison
                        // below, decides whether the whole update is kept.
                        boolean hasColumnChanged = dsColumn.isChanged();

                        if (dsColumn.hasAfterValue()) {
                            if (!dsColumn.getAfterValue().equalsIgnoreCase("null")) {
                                col.setValue(dsColumn.getAfter().getValue());
                            }
                        }

                        // A before value becomes the column value when there is no after value;
                        // otherwise it is stored as the before value. For example, before "5" and
                        // after "7" gives value "7" and before "5"; before "5" with no after value
                        // gives value "5".
                        if (dsColumn.hasBeforeValue()) {
                            boolean isValueNull = dsColumn.getBeforeValue().equalsIgnoreCase("null");
                            if (!isValueNull) {
                                if (!dsColumn.hasAfterValue()) {
                                    col.setValue(dsColumn.getBeforeValue());
                                } else {
                                    col.setBefore(dsColumn.getBeforeValue());
                                }
                            }

                        }

                        // If only one side is present, the column counts as changed. For example,
                        // an after value with no before value sets the flag to true.
                        if (dsColumn.hasBeforeValue() != dsColumn.hasAfterValue()) {
                            col.setChanged(true);
                        } else if (dsColumn.hasBeforeValue() && dsColumn.hasAfterValue()) {
                            // An exact string comparison, so "abc" against "ABC" counts as
                            // changed, and so does "null" against "NULL".
                            col.setChanged(!dsColumn.getAfterValue().equals(dsColumn.getBeforeValue()));
                        }

                        operation.getCols().withCol(col);
                        if (hasColumnChanged) {
                            columnChanged = true;
                        }
                    }
                    // An update where no column reported isChanged is dropped. The caller skips a
                    // null result instead of handing it to a processor.
                    if (!columnChanged) {
                        operation = null;
                    }
                    break;
                case 'D':
                    operation.withType("D");
                    columnFieldIterator = mapperConfig.getColumn().iterator();
                    while (columnFieldIterator.hasNext()) {
                        ColumnFieldEx columnField = (ColumnFieldEx) columnFieldIterator.next();
                        DsColumn dsColumn = op.getColumn(columnField.getIndex());
                        Col col = new Col()
                                .withName(columnField.getTarget())
                                .withCDATA(columnField.getIsCDATA());
                        // Columns without a before value are left out entirely, so a delete may
                        // carry fewer columns than the mapper defines.
                        if (dsColumn.hasBeforeValue()) {
                            operation.getCols().withCol(col.withBefore(dsColumn.getBefore().getValue()));
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            // Wraps any failure, including the cast and null accesses above, as an unchecked
            // exception for the caller to handle.
            throw new RuntimeException(ex);
        }
        // Skipped for dropped updates, so null is returned unchanged.
        if (operation != null) {
            operation.setSchema(op.getTableName().getSchemaName());
            operation.setTable(op.getTableName().getShortName());
            operation.setPos(op.getPosition());
            operation.setRba(op.getPositionRba());
            operation.setReadTime(op.getReadTimeAsString());
            operation.setSeq(op.getPositionSeqno());
            operation.setTxTime(op.getTimestampAsString());
            // Constant columns are appended after the mapped ones, carrying only their target name
            // and no value.
            for (ConstantField constantField : mapperConfig.getConstant()) {
                operation.getCols().withCol(new Col().withName(constantField.getTarget()));
            }
        }

        LOGGER.trace("Operation : {}", operation);
        return operation;
    }
}

/*
 * Builds metadata for one three-column table and drives GGExit through the calls a replicat makes,
 * in the order it needs: init, metaDataChanged so the table's processors exist, transactionBegin,
 * one insert, update and delete, then transactionCommit. It then prints the status report and
 * releases the exit with destroy.
 */
package com.renralin.cdc.connector.example;

import com.renralin.cdc.connector.ogg.GGExit;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Plays the replicat's part: one transaction of an insert, an update and a delete on
 * HR.EMPLOYEES, mapped by example/mapper.xml.
 */
public class Example {

    public static void main(String[] args) {
        TableName table = new TableName("HR.EMPLOYEES");
        // EMP_ID is the only key column; TableMetaData numbers the columns 0, 1 and 2 in this
        // order, and each DsColumn below must sit at the same place.
        DsMetaData metaData = new DsMetaData(new TableMetaData(table,
                new ColumnMetaData("EMP_ID", java.sql.Types.NUMERIC, true),
                new ColumnMetaData("NAME", java.sql.Types.VARCHAR, false),
                new ColumnMetaData("SALARY", java.sql.Types.NUMERIC, false)));
        DsEvent event = new DsEvent();
        DsTransaction tx = new DsTransaction();
        String time = "2026-12-12 09:00:00.000000";

        GGExit exit = new GGExit();
        exit.init(new DsConfiguration(), metaData);
        exit.metaDataChanged(event, metaData);
        exit.transactionBegin(event, tx);
        exit.operationAdded(event, tx, new DsOperation(table, OpType.INSERT, 7, 1024, time,
                new DsColumn(null, "100"), new DsColumn(null, "Ada"), new DsColumn(null, "5000")));
        // Only NAME differs between before and after; sequence 7 and RBA 1300 give the position
        // 00000000070000001300, each padded to ten digits.
        exit.operationAdded(event, tx, new DsOperation(table, OpType.UPDATE, 7, 1300, time,
                new DsColumn("100", "100"), new DsColumn("Ada", "Ada Lovelace"), new DsColumn("5000", "5000")));
        exit.operationAdded(event, tx, new DsOperation(table, OpType.DELETE, 7, 1600, time,
                new DsColumn("100", null), new DsColumn("Ada Lovelace", null), new DsColumn("5000", null)));
        exit.transactionCommit(event, tx);
        System.out.println(exit.reportStatus());
        exit.destroy();
    }
}

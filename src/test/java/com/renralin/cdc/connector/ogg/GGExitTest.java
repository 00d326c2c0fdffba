/*
 * Checks GGExit by calling its handler methods as the replicat would and reading what its
 * processors log. Before each test the same three-column metadata is registered for five tables,
 * filling the static processor map that config reads; run sends one operation, checks its status
 * and returns only that call's log text. The map and mapping file outlive a test, but the report
 * assertions expect totals from that test's operations alone.
 */
package com.renralin.cdc.connector.ogg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renralin.cdc.connector.core.AbstractConfigurableProcessor;
import com.renralin.cdc.connector.mappers.ColumnField;
import com.renralin.cdc.connector.mappers.ColumnFieldEx;
import com.renralin.cdc.connector.mappers.ProcessorConfig;
import com.renralin.cdc.connector.model.internal.CDCMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Types;
import java.util.List;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives GGExit as GoldenGate does, with src/test/resources/mapper.xml. The published XML is read
 * from the log, which goes to System.err.
 */
class GGExitTest {

    static final DsEvent EVENT = new DsEvent();
    static final DsTransaction TX = new DsTransaction();
    /**
     * Collects all log output; the logger writes to System.err, which captureLog points here
     * before any test runs.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static final PrintStream STDERR = System.err;

    /**
     * JUnit creates a new test instance for each test method by default, so every test starts with
     * its own GGExit.
     */
    GGExit exit = new GGExit();

    @BeforeAll
    static void captureLog() {
        System.setErr(new PrintStream(LOG, true));
    }

    @AfterAll
    static void restoreStderr() {
        System.setErr(STDERR);
    }

    @BeforeEach
    void init() {
        exit.init(new DsConfiguration(), new DsMetaData());
        // Every table below has these columns, in this order.
        for (String table : new String[]{"T.PASS", "T.OPS", "T.IGN", "T.PUB", "T.NOCONF"}) {
            assertEquals(Status.OK, exit.metaDataChanged(EVENT, new DsMetaData(new TableMetaData(new TableName(table),
                    new ColumnMetaData("ID", Types.NUMERIC, true),
                    new ColumnMetaData("NAME", Types.NVARCHAR, false),
                    new ColumnMetaData("NOTE", Types.CLOB, false)))));
        }
    }

    static ProcessorConfig config(String table) {
        // The first processor of the table carries the table's config; a table without processors
        // has no map entry, and this throws a NullPointerException.
        return (ProcessorConfig) ((AbstractConfigurableProcessor) GGExit.GG_PROCESSOR_MAP.get(table).get(0)).getConfig();
    }

    static DsColumn col(String before, String after) {
        return new DsColumn(before, after);
    }

    /** Runs one operation and returns what it logged. */
    String run(Status expected, String table, OpType type, DsColumn... cols) {
        // Clears the output of earlier calls so the returned text belongs to this operation alone.
        LOG.reset();
        assertEquals(expected, exit.operationAdded(EVENT, TX, new DsOperation(new TableName(table), type, 3, 40, "2026-01-02 03:04:05", cols)));
        return LOG.toString();
    }

    String report() {
        // Collapses line breaks and runs of spaces to one space, so multi-line report text can be
        // matched with one contains or regex.
        return exit.reportStatus().replaceAll("\\s+", " ");
    }

    @Test
    void initLoadsTheMappingFile() {
        assertNotNull(GGExit.mapperProvider.getTableConfig("T.OPS"));
        assertNull(GGExit.mapperProvider.getTableConfig("T.NOCONF"));
    }

    @Test
    void passThroughTakesEveryMetadataColumnAndFillsItsSettings() {
        List<ColumnField> cols = config("T.PASS").getMapper().getColumn();
        // T.PASS takes all three metadata columns in metadata order; NAME is published under the
        // target FULL_NAME, as the src check below shows.
        assertEquals("ID FULL_NAME NOTE", cols.stream().map(ColumnField::getTarget).collect(Collectors.joining(" ")));
        ColumnFieldEx id = (ColumnFieldEx) cols.get(0);
        ColumnFieldEx name = (ColumnFieldEx) cols.get(1);
        ColumnFieldEx note = (ColumnFieldEx) cols.get(2);
        assertEquals("NAME", name.getSrc());
        assertTrue(id.getIsKey());
        assertFalse(name.getIsKey());
        // JDBC types: NUMERIC is not CDATA, NVARCHAR and CLOB are.
        assertFalse(id.getIsCDATA());
        assertTrue(name.getIsCDATA());
        assertTrue(note.getIsCDATA());
        // NOTE is third in the metadata, so its index is 2, the position the mapper reads from
        // each DsOperation.
        assertEquals(2, note.getIndex());
        assertTrue(note.getPublishBefore());
        assertFalse(note.getPublishOnChangeOnly());
    }

    @Test
    void metaDataDropsUnknownColumnsIgnoresUnconfiguredTablesAndAbendsOnUnknownProcessors() {
        // T.OPS keeps only ID and NAME although its metadata has NOTE too, and T.NOCONF gets no
        // processors at all.
        assertEquals("ID NAME", config("T.OPS").getMapper().getColumn().stream().map(ColumnField::getTarget).collect(Collectors.joining(" ")));
        assertFalse(GGExit.GG_PROCESSOR_MAP.containsKey("T.NOCONF"));
        // T.BAD's configuration names a processor that cannot be created, so metaDataChanged
        // returns ABEND rather than throwing.
        assertEquals(Status.ABEND, exit.metaDataChanged(EVENT, new DsMetaData(new TableMetaData(new TableName("T.BAD"),
                new ColumnMetaData("ID", Types.NUMERIC, true)))));
    }

    @Test
    void operationsReachTheTableProcessors() {
        run(Status.OK, "T.OPS", OpType.INSERT, col(null, "1"), col(null, "Al"), col(null, "x"));
        run(Status.OK, "T.OPS", OpType.UPDATE, col("1", "1"), col("Al", "Bo"), col("x", "x"));
        run(Status.OK, "T.OPS", OpType.DELETE, col("1", null), col("Bo", null), col("x", null));
        // No column changed: no processor is called, but the operation counts as processed.
        run(Status.OK, "T.OPS", OpType.UPDATE, col("1", "1"), col("Bo", "Bo"), col("x", "x"));
        // No processors: not processed.
        run(Status.OK, "T.NOCONF", OpType.INSERT, col(null, "1"), col(null, "Al"), col(null, "x"));
        // A column the metadata promised is not there: the operation abends.
        run(Status.ABEND, "T.OPS", OpType.INSERT, col(null, "1"));
        // Six received; the insert, update, delete and unchanged update are processed, and the
        // first three each send a message, while the unconfigured and one-column inserts are not
        // processed.
        assertTrue(report().contains("Total Operations received: 6 Total Operations processed: 4 Total Messages sent: 3"), report());
    }

    @Test
    void processorsSkipTheOperationTypesTheyIgnore() {
        assertFalse(run(Status.OK, "T.IGN", OpType.INSERT, col(null, "1"), col(null, "Al"), col(null, "x")).contains("<operation"));
        assertTrue(run(Status.OK, "T.IGN", OpType.UPDATE, col("1", "1"), col("Al", "Bo"), col("x", "x")).contains("<operation"));
        assertFalse(run(Status.OK, "T.IGN", OpType.DELETE, col("1", null), col("Bo", null), col("x", null)).contains("<operation"));
        // All three operations count as processed, skipped ones included, but only the update
        // sends a message.
        assertTrue(report().contains("Total Operations processed: 3 Total Messages sent: 1"), report());
    }

    @Test
    void xmlProcessorPublishesEachOperationAsOneDocument() {
        String xml = run(Status.OK, "T.OPS", OpType.INSERT, col(null, "1"), col(null, "Al"), col(null, "x"));
        assertTrue(xml.contains("<operation schema=\"T\" table=\"OPS\" type=\"I\" pos=\"00000000030000000040\" rba=\"40\" seq=\"3\""), xml);
        // NAME is NVARCHAR, so its value is CDATA; on an insert the column is marked unchanged
        // although it has only an after image.
        assertTrue(xml.contains("<col name=\"NAME\" CDATA=\"true\" changed=\"false\">"), xml);
        assertTrue(xml.contains("<value>Al</value>"), xml);
        assertTrue(report().contains("Total Messages sent: 1"), report());
    }

    @Test
    void mapperRulesForNullTextOneSidedUpdatesAndDeletes() {
        // The text "null" leaves the value unset.
        String xml = run(Status.OK, "T.OPS", OpType.INSERT, col(null, "1"), col(null, "NULL"), col(null, "x"));
        // Written here in upper case, NULL still leaves the element empty, with no value child.
        assertTrue(xml.contains("<col name=\"NAME\" CDATA=\"true\" changed=\"false\"/>"), xml);
        // A before-only column publishes its before image as the value; both sides are changed.
        xml = run(Status.OK, "T.OPS", OpType.UPDATE, col("1", null), col(null, "Bo"), col("x", "x"));
        // ID has only a before image, so 1 becomes its value and it counts as changed.
        assertTrue(xml.contains("<col name=\"ID\" CDATA=\"false\" changed=\"true\">\n            <value>1</value>"), xml);
        assertTrue(xml.contains("<col name=\"NAME\" CDATA=\"true\" changed=\"true\">\n            <value>Bo</value>"), xml);
        // A delete carries before images only, and leaves out columns without one.
        xml = run(Status.OK, "T.OPS", OpType.DELETE, col("1", null), col(null, null), col("x", null));
        assertTrue(xml.contains("<col name=\"ID\" CDATA=\"false\">\n            <before>1</before>"), xml);
        assertFalse(xml.contains("name=\"NAME\""), xml);
    }

    @Test
    void updatesArePublishedByTheColumnSettings() {
        String xml = run(Status.OK, "T.PUB", OpType.UPDATE, col("1", "1"), col("Al", "Bo"), col("x", "x"));
        // Unchanged key kept, without its before value; NAME keeps it by its own publishBefore.
        assertTrue(xml.contains("<col name=\"ID\" CDATA=\"false\" changed=\"false\">\n            <value>1</value>"), xml);
        // NAME changed, so it is kept, and its before image Al stays because its publishBefore is
        // set.
        assertTrue(xml.contains("<before>Al</before>"), xml);
        // Unchanged NOTE is left out; the constant passes.
        assertFalse(xml.contains("name=\"NOTE\""), xml);
        // SRC has no mapped column entry, so applyColumnSettings skips it and it keeps its empty
        // form.
        assertTrue(xml.contains("<col name=\"SRC\"/>"), xml);
    }

    @Test
    void reportCountsTransactionsAndOperations() {
        exit.transactionBegin(EVENT, TX);
        run(Status.OK, "T.OPS", OpType.INSERT, col(null, "1"), col(null, "Al"), col(null, "x"));
        exit.transactionCommit(EVENT, TX);
        // The begin and commit around a single insert give one transaction; puts and takes stay 0
        // because the XML processor only counts messages sent.
        assertTrue(report().matches("Elapsed time: \\d\\d:\\d\\d:\\d\\d \\[\\d+ s\\] Total Transactions received: 1 Total Operations received: 1 "
                + "Total Operations processed: 1 Total Messages sent: 1 Total Puts : 0 Total Takes : 0 "), report());
    }

    @Test
    void goldenGateProcessorsCompareColumnImages() {
        AbstractGGConfigurableProcessor<String> processor = new AbstractGGConfigurableProcessor<String>() {
            public void setConfig(String config) {
                processorConfig = config;
            }

            public void process(CDCMessageContext context, DsOperation op) {
            }
        };
        // A column counts as changed when its images differ or when only the after image exists.
        assertTrue(processor.isChanged(col("a", "b")));
        assertTrue(processor.isChanged(col(null, "b")));
        assertFalse(processor.isChanged(col("a", "a")));
        assertFalse(processor.isChanged(col(null, null)));
        assertEquals(0, processor.groupPrepare(new GGTranID()));
    }
}

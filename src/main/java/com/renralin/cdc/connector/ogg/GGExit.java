/*
 * Acts as a GoldenGate handler that routes each captured row operation to the processors
 * configured for its table. When metadata arrives, `metaDataChanged` builds a processor list per
 * full table name in the static `GG_PROCESSOR_MAP`. It first completes each processor's column
 * mapping from the table metadata, using the configuration from `MapperProvider`. Each later
 * `operationAdded` call looks up that list, filters by the processor's ignore flags, and maps the
 * operation with `DsOperation2OperationMapper`. It then passes the result to each processor,
 * together with one reused `CDCMessageContext`, and adds that context's counters to running
 * totals. `init` must run first, and operations arrive for a table only after its metadata.
 * `reportStatus` formats the totals.
 */
package com.renralin.cdc.connector.ogg;

import com.eaio.uuid.UUID;
import com.google.common.base.Stopwatch;
import com.renralin.cdc.connector.core.AbstractConfigurableProcessor;
import com.renralin.cdc.connector.core.Processor;
import com.renralin.cdc.connector.core.ProcessorProvider;
import com.renralin.cdc.connector.mappers.ColumnField;
import com.renralin.cdc.connector.mappers.ColumnFieldEx;
import com.renralin.cdc.connector.mappers.MapperConfig;
import com.renralin.cdc.connector.mappers.MapperProvider;
import com.renralin.cdc.connector.mappers.ObjectFactoryEx;
import com.renralin.cdc.connector.mappers.ProcessorConfig;
import com.renralin.cdc.connector.mappers.TableConfig;
import com.renralin.cdc.connector.model.Operation;
import com.renralin.cdc.connector.model.internal.CDCMessageContext;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GoldenGate User Exit implementation
 */
public class GGExit extends AbstractHandler {

    static final Logger LOGGER = LoggerFactory.getLogger(GGExit.class);
    static final Object[] EMPTY = new Object[]{};
    static final Stopwatch PROCESSOR_TIMING_WATCH = Stopwatch.createStarted();
    /**
     * Keyed by full table name; entries are added in metaDataChanged and read in operationAdded,
     * and no shown code removes them, so a table's processors are built once.
     */
    static final Map<String, List<Processor<CDCMessageContext, Operation>>> GG_PROCESSOR_MAP = new HashMap<>();
    static final ObjectFactoryEx MAPPER_OBJECT_FACTORY = new ObjectFactoryEx();

    /**
     * Assigned in init; metaDataChanged relies on it being set before metadata arrives.
     */
    static MapperProvider mapperProvider;
    private Stopwatch startTime;
    /**
     * Totals for reportStatus: every operation counts as received, but only those for tables with
     * processors count as processed.
     */
    private long numOpsReceived = 0;
    private long numOpsProcessed = 0;
    private long numTx = 0;
    private long numMsgSent = 0;
    private long numberOfPuts = 0;
    private long numberOfTakes = 0;

    /**
     * One context is reused for every operation; operationAdded resets its stopwatch and counters
     * before each use.
     */
    private CDCMessageContext cdcMessageContext;


    private DsOperation2OperationMapper dsOperation2OperationMapper = new DsOperation2OperationMapper();

    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        LOGGER.info("Initializing GGExit");
        // Started before the base init, so the elapsed time in reportStatus covers initialisation
        // too.
        this.startTime = Stopwatch.createStarted();
        super.init(conf, metaData);
        mapperProvider = MapperProvider.INSTANCE;
        // The returned provider is discarded here; metaDataChanged obtains it again when creating
        // processors.
        ProcessorProvider.getProcessorProvider();
        this.cdcMessageContext = new CDCMessageContext().withStopWatch(Stopwatch.createStarted());
        LOGGER.info("Completed Initializing GGExit");
    }


    @Override
    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        return super.transactionBegin(e, tx);
    }


    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        GGDataSource.Status status = null;

        try {
            LOGGER.info("Processing operation for table : {}", op.getTableName().getFullName());
            numOpsReceived++;

            // A fresh UUID is used as the transaction id for every operation, not once per
            // GoldenGate transaction. The per-operation counters are zeroed so that after the
            // processors run they hold only this operation's deltas, which are added to the totals
            // below.
            this.cdcMessageContext.getStopwatch().reset().start();
            this.cdcMessageContext.withTransactionId(new UUID().toString())
                    .withOpType(op.getOperationType().getCharID())
                    .withTable(op.getTableName().getFullName())
                    .resetNumberOfMessagesSent()
                    .resetNumberOfTakes()
                    .resetNumberOfPuts();
            // The base handler sees every operation, including those for tables with no
            // processors, before any routing happens.
            status = super.operationAdded(e, tx, op);

            List<Processor<CDCMessageContext, Operation>> processorList = GG_PROCESSOR_MAP.get(op.getTableName().getFullName());
            LOGGER.debug("TableName : {}, Number of matching processors : {}", op.getTableName().getFullName(), (processorList != null ? processorList.size() : 0));
            // Tables without processors are not counted as processed
            if (processorList == null || processorList.size() <= 0) {
                return status;
            }
            for (Processor<CDCMessageContext, Operation> operationProcessor : processorList) {
                PROCESSOR_TIMING_WATCH.reset().start();
                LOGGER.debug("Processing Operation with ProcessorId : {}", operationProcessor.getInstanceId());

                // Every processor in the map must be an AbstractConfigurableProcessor holding a
                // ProcessorConfig; otherwise the cast throws and the catch returns ABEND.
                ProcessorConfig processorConfig = (ProcessorConfig) ((AbstractConfigurableProcessor) operationProcessor).getConfig();

                // Dispatch only for I, U or D letters that the processor does not ignore. For
                // example, an update reaches a processor with ignoreUpdates false and skips one
                // with ignoreUpdates true. Any other letter reaches none.
                if ((op.getOperationType().getCharID() == 'I' && !processorConfig.getIgnoreInserts())
                        || (op.getOperationType().getCharID() == 'U' && !processorConfig.getIgnoreUpdates())
                        || (op.getOperationType().getCharID() == 'D' && !processorConfig.getIgnoreDeletes())) {
                    LOGGER.info("Processor with processor Id {} called for {} operation", operationProcessor.getInstanceId(), op.getOperationType().getCharID());
                    // Mapping is repeated per processor because each has its own mapper
                    // configuration. A null result, an update with no changed column, is not
                    // passed on.
                    Operation operation = dsOperation2OperationMapper.process(op, processorConfig.getMapper());
                    if (operation != null) {
                        operationProcessor.process(this.cdcMessageContext, operation);
                    }
                }
            }
            // Counted once per operation, however many processors ran or passed the filter.
            numOpsProcessed++;
            numMsgSent += this.cdcMessageContext.getNumberOfMessagesSent();
            numberOfTakes += this.cdcMessageContext.getNumberOfTakes();
            numberOfPuts += this.cdcMessageContext.getNumberOfPuts();
        } catch (Throwable ex) {
            ex.printStackTrace();
            LOGGER.error("Abending UserExit - Reason : ", ex);
            status = GGDataSource.Status.ABEND;
        }
        return status;
    }

    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        GGDataSource.Status status = super.transactionCommit(e, tx);
        // Incremented only after the base handler's commit returns.
        numTx++;
        return status;
    }

    @Override
    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        return super.transactionRollback(e, tx);
    }

    public String reportStatus() {
        // For example, 3,723,500 ms gives 1 hour, 62 − 60 = 2 minutes and 3723 − 3720 = 3 seconds,
        // so "01:02:03 [3723 s]".
        long duration = this.startTime.elapsed(TimeUnit.MILLISECONDS);
        String time = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

        time += " [" + duration / 1000 + " s]";

        return String.format("Elapsed time: " + time + "%nTotal Transactions  received: %d %nTotal Operations  received: %d %nTotal Operations  processed: %d %nTotal Messages sent: %d %nTotal Puts : %d %nTotal Takes : %d %n",
                numTx, numOpsReceived, numOpsProcessed, numMsgSent, numberOfPuts, numberOfTakes);
    }

    public void destroy() {

    }

    @Override
    public int groupPrepare(GGTranID id) {
        // The base result is not used; this always reports 0.
        super.groupPrepare(id);
        return 0;
    }

    @Override
    public void groupRollback(GGTranID id) {
        super.groupRollback(id);
    }

    public String getDescription() {
        return "RENRALIN CDC Connector FOR ORACLE GOLDEN GATE";
    }

    @Override
    public GGDataSource.Status metaDataChanged(DsEvent event, DsMetaData dsMetaData) {
        LOGGER.info("Metadata Changed - processing MetaData");
        GGDataSource.Status status = super.metaDataChanged(event, dsMetaData);
        try {
            Iterator<Map.Entry<TableName, TableMetaData>> iterator = dsMetaData.getTableMetaData().iterator();
            while (iterator.hasNext()) {
                Map.Entry<TableName, TableMetaData> tableMetaDataEntry = iterator.next();
                TableName tableName = tableMetaDataEntry.getKey();

                LOGGER.info("GGExit.metaDataChanged for Schema : {} , Table : {} , TableFullName : {}", tableName.getSchemaName(), tableName.getShortName(), tableName.getFullName());
                // Only tables not yet in the map are configured. A later metadata event for a
                // known table rebuilds neither columns nor indexes.
                if (!GG_PROCESSOR_MAP.containsKey(tableName.getFullName())) {
                    // A null configuration adds no map entry, so the lookup is repeated on the
                    // next metadata event for that table.
                    TableConfig tableConfig = mapperProvider.getTableConfig(tableName.getFullName());
                    if (tableConfig != null) {
                        TableMetaData tableMetaData = tableMetaDataEntry.getValue();
                        Iterator<ProcessorConfig> processorConfigIterator = tableConfig.getProcessors().getProcessor().iterator();
                        while (processorConfigIterator.hasNext()) {
                            ProcessorConfig processorConfig = processorConfigIterator.next();
                            // Pass-through mappings are rebuilt from the metadata column list in
                            // metadata order. A preconfigured column is reused when its source
                            // name exactly equals a metadata column name; preconfigured columns
                            // matching none are dropped. For example, a config with ID targeting
                            // KEY, against columns ID and NAME, yields ID→KEY (reused) then NAME
                            // (new).
                            if (processorConfig.getPassThrough()) {
                                /****
                                 * If this processor is pass through - populate the processor configuration
                                 * with all the columns from the metadata, reusing any configuration already
                                 * defined for a column
                                 */
                                Map<String, ColumnFieldEx> preConfiguredColumns = new HashMap<>();
                                if (processorConfig.getMapper() != null && processorConfig.getMapper().getColumn().size() > 0) {
                                    Iterator<ColumnField> columnFieldIterator = processorConfig.getMapper().getColumn().iterator();
                                    while (columnFieldIterator.hasNext()) {
                                        ColumnFieldEx columnFieldEx = (ColumnFieldEx) columnFieldIterator.next();
                                        preConfiguredColumns.put(columnFieldEx.getSrc(), columnFieldEx);
                                    }
                                    // Emptied so the rebuilt list follows metadata order and holds
                                    // each column once.
                                    processorConfig.getMapper().getColumn().clear();
                                }

                                /****
                                 * Use the configured mapper, or create one if none is configured
                                 */
                                MapperConfig passThroughMapperConfig = (processorConfig.getMapper() == null) ? MAPPER_OBJECT_FACTORY.createMapperConfig() : processorConfig.getMapper();

                                // Attaching the mapper here makes a newly created one the mapper
                                // that processing will use.
                                processorConfig.setMapper(passThroughMapperConfig);
                                Iterator<ColumnMetaData> columnMetaDataIterator = tableMetaData.getColumnMetaData().iterator();
                                while (columnMetaDataIterator.hasNext()) {
                                    ColumnMetaData cmd = columnMetaDataIterator.next();
                                    String columnName = cmd.getColumnName();
                                    ColumnFieldEx columnFieldEx = preConfiguredColumns.remove(columnName);
                                    if (columnFieldEx == null) {
                                        // New entries take their CDATA flag from the column type
                                        // and their key flag from metadata; the target is filled
                                        // in by the validation loop below.
                                        columnFieldEx = (ColumnFieldEx) new ColumnFieldEx().withSrc(cmd.getColumnName()).withIsCDATA(isCDATA(cmd));
                                        columnFieldEx.setIsKey(cmd.isKeyCol());
                                    }
                                    processorConfig.getMapper().getColumn().add(columnFieldEx);
                                }
                            }

                            /****
                             * Validate the column configuration & remove all columns from configuration that are not
                             * defined/available in TableMetaData provided
                             */
                            Iterator<ColumnField> columnFieldIterator = processorConfig.getMapper().getColumn().iterator();
                            // Runs for every processor, pass-through or not. A non-pass-through
                            // processor must already have a mapper, or this throws and the catch
                            // returns ABEND.
                            while (columnFieldIterator.hasNext()) {
                                ColumnFieldEx columnFieldEx = (ColumnFieldEx) columnFieldIterator.next();
                                LOGGER.debug("GGExit.metaDataChanged : Processing ColumnConfig for : {}", columnFieldEx.getSrc().toUpperCase());
                                // Looked up by the upper-cased source name, so configured names
                                // only match metadata names as they appear in upper case.
                                ColumnMetaData columnMetaData = tableMetaData.getColumnMetaData(new ColumnName(columnFieldEx.getSrc().toUpperCase()));
                                if (columnMetaData == null) {
                                    LOGGER.debug("GGExit.metaDataChanged : Column not defined for table {} , removing column {} from config", tableName.getFullName(), columnFieldEx.getSrc().toUpperCase());
                                    // Removed through the iterator so the list can shrink while it
                                    // is being traversed.
                                    columnFieldIterator.remove();
                                } else {
                                    // Only unset values are filled, so explicit column
                                    // configuration always wins over metadata and processor-level
                                    // defaults.
                                    if (columnFieldEx.getIsKey() == null) {
                                        columnFieldEx.setIsKey(columnMetaData.isKeyCol());
                                    }

                                    if (columnFieldEx.getTarget() == null) {
                                        LOGGER.debug("GGExit.metaDataChanged : Column : {} , Setting target name same as source", columnFieldEx.getSrc());
                                        columnFieldEx.setTarget(columnFieldEx.getSrc());
                                    }
                                    LOGGER.debug("GGExit.metaDataChanged : Column : {} , isKey : {}", columnFieldEx.getTarget(), columnFieldEx.getIsKey());
                                    if (columnFieldEx.getIsCDATA() == null) {
                                        columnFieldEx.setIsCDATA(isCDATA(columnMetaData));
                                        LOGGER.debug("GGExit.metaDataChanged : Setting isCDATA for Column {} to {}", columnFieldEx.getTarget(), columnFieldEx.getIsCDATA());
                                    }
                                    LOGGER.debug("GGExit.metaDataChanged : Setting index for column {} as : {}", columnFieldEx.getTarget(), columnMetaData.getIndex());
                                    // The metadata position, narrowed to short, is what the mapper
                                    // later passes to op.getColumn to pick each column.
                                    columnFieldEx.setIndex((short) columnMetaData.getIndex());

                                    if (columnFieldEx.getPublishBefore() == null) {
                                        columnFieldEx.setPublishBefore(processorConfig.getPublishBefore());
                                    }
                                    if (columnFieldEx.getPublishOnChangeOnly() == null) {
                                        columnFieldEx.setPublishOnChangeOnly(processorConfig.getPublishChangedColumnsOnly());
                                    }
                                    LOGGER.debug("GGExit.metaDataChanged : Column {} , PublishBefore is {} , PublishOnChangeOnly is {}", columnFieldEx.getTarget(), columnFieldEx.getPublishBefore(), columnFieldEx.getPublishOnChangeOnly());
                                }
                            }

                            // One list per table, sized to the number of configured processors.
                            if (!GG_PROCESSOR_MAP.containsKey(tableName.getFullName())) {
                                GG_PROCESSOR_MAP.put(tableName.getFullName(), new ArrayList<Processor<CDCMessageContext, Operation>>(tableConfig.getProcessors().getProcessor().size()));
                            }

                            // One processor instance per configuration, appended in configuration
                            // order; operationAdded calls them in that order.
                            Processor<CDCMessageContext, Operation> processor = ProcessorProvider.getProcessorProvider().getProcessor(processorConfig.getProcessorID(), processorConfig);
                            GG_PROCESSOR_MAP.get(tableName.getFullName()).add(processor);
                            LOGGER.info("GGExit.metaDataChanged : ConfigurableProcessor created for table : {} , ProcessorID : {}", tableName.getFullName(), processorConfig.getProcessorID());
                        }
                    } else {
                        LOGGER.warn("GGExit.metaDataChanged : Configuration not found for table : {} , operations for this table will be ignored - For efficiency exclude this table in .prm file", tableName.getFullName());
                    }

                } else {
                    LOGGER.debug("GGExit.metaDataChanged : Metadata for table : {} , already processed - nothing to change", tableName.getFullName());
                }
            }
        } catch (Throwable ex) {
            // Any failure returns ABEND instead of the base handler's status.
            LOGGER.error("GGExit.metaDataChanged - Abending UserExit - reason :", ex);
            ex.printStackTrace();
            return GGDataSource.Status.ABEND;
        }
        return status;
    }

    /**
     * Returns true for character, binary, LOB, XML, array, datalink, Java object and BIT JDBC
     * types, and false for all others. For example, VARCHAR gives true and INTEGER gives false. It
     * is used only where the configuration leaves isCDATA unset.
     */
    protected boolean isCDATA(ColumnMetaData columnMetaData) {
        boolean result = false;
        switch (columnMetaData.getDataType().getJDBCType()) {
            case Types.BIT:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.DATALINK:
            case Types.JAVA_OBJECT:
            case Types.CLOB:
            case Types.CHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.SQLXML:
            case Types.NCLOB:
            case Types.BLOB:
            case Types.ARRAY:
                result = true;
                break;
        }
        return result;
    }

}

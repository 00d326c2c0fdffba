// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Base of a custom handler; the host calls these methods as it replicates. Each returns OK.
 */
public abstract class AbstractHandler {

    public void init(DsConfiguration conf, DsMetaData metaData) {
    }

    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData metaData) {
        return GGDataSource.Status.OK;
    }

    public int groupPrepare(GGTranID id) {
        return 0;
    }

    public void groupRollback(GGTranID id) {
    }

    public void destroy() {
    }
}

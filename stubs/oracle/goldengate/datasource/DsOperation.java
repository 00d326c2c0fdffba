// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource;

import java.time.LocalDateTime;

import oracle.goldengate.datasource.meta.TableName;

/**
 * One insert, update or delete read from the trail at sequence number and RBA, with its columns
 * in table order.
 */
public class DsOperation {

    public enum OpType {
        INSERT('I'), UPDATE('U'), DELETE('D');

        private final char charID;

        OpType(char charID) {
            this.charID = charID;
        }

        public char getCharID() {
            return charID;
        }
    }

    private final TableName tableName;
    private final OpType type;
    private final long seqno;
    private final long rba;
    private final String timestamp;
    private final String readTime = LocalDateTime.now().toString();
    private final DsColumn[] columns;

    public DsOperation(TableName tableName, OpType type, long seqno, long rba, String timestamp, DsColumn... columns) {
        this.tableName = tableName;
        this.type = type;
        this.seqno = seqno;
        this.rba = rba;
        this.timestamp = timestamp;
        this.columns = columns;
    }

    public TableName getTableName() {
        return tableName;
    }

    public OpType getOperationType() {
        return type;
    }

    public DsColumn getColumn(int index) {
        return columns[index];
    }

    public String getPosition() {
        return String.format("%010d%010d", seqno, rba);
    }

    public long getPositionSeqno() {
        return seqno;
    }

    public long getPositionRba() {
        return rba;
    }

    public String getReadTimeAsString() {
        return readTime;
    }

    public String getTimestampAsString() {
        return timestamp;
    }
}

// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource.meta;

import java.util.Arrays;
import java.util.List;

public class TableMetaData {

    private final TableName tableName;
    private final List<ColumnMetaData> columns;

    public TableMetaData(TableName tableName, ColumnMetaData... columns) {
        this.tableName = tableName;
        this.columns = Arrays.asList(columns);
        for (int i = 0; i < columns.length; i++) {
            columns[i].index = i;
        }
    }

    TableName getTableName() {
        return tableName;
    }

    /**
     * The columns in table order.
     */
    public List<ColumnMetaData> getColumnMetaData() {
        return columns;
    }

    /**
     * The column of that name, ignoring case, or null.
     */
    public ColumnMetaData getColumnMetaData(ColumnName name) {
        for (ColumnMetaData column : columns) {
            if (column.getColumnName().equalsIgnoreCase(name.getName())) {
                return column;
            }
        }
        return null;
    }
}

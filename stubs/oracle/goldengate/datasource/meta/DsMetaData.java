// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of the tables the host has seen, by table name.
 */
public class DsMetaData {

    private final Map<TableName, TableMetaData> tables = new LinkedHashMap<>();

    public DsMetaData(TableMetaData... tables) {
        for (TableMetaData table : tables) {
            this.tables.put(table.getTableName(), table);
        }
    }

    public Set<Map.Entry<TableName, TableMetaData>> getTableMetaData() {
        return tables.entrySet();
    }
}

// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource.meta;

/**
 * A column's name, JDBC type and key flag; its index is its place in the table.
 */
public class ColumnMetaData {

    public static class DataType {
        private final int jdbcType;

        DataType(int jdbcType) {
            this.jdbcType = jdbcType;
        }

        public int getJDBCType() {
            return jdbcType;
        }
    }

    private final String columnName;
    private final DataType dataType;
    private final boolean keyCol;
    int index;

    public ColumnMetaData(String columnName, int jdbcType, boolean keyCol) {
        this.columnName = columnName;
        this.dataType = new DataType(jdbcType);
        this.keyCol = keyCol;
    }

    public String getColumnName() {
        return columnName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isKeyCol() {
        return keyCol;
    }

    public int getIndex() {
        return index;
    }
}

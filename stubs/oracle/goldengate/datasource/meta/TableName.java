// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource.meta;

/**
 * A table's full name, SCHEMA.TABLE.
 */
public class TableName {

    private final String fullName;

    public TableName(String fullName) {
        this.fullName = fullName;
    }

    public String getSchemaName() {
        return fullName.substring(0, fullName.indexOf('.'));
    }

    public String getShortName() {
        return fullName.substring(fullName.indexOf('.') + 1);
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TableName && fullName.equals(((TableName) other).fullName);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }
}

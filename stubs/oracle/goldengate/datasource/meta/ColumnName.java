// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource.meta;

public class ColumnName {

    private final String name;

    public ColumnName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}

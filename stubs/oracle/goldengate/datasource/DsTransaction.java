// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource;

public class DsTransaction {
}

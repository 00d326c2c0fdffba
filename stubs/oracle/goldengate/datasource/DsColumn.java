// Stand-in for Oracle GoldenGate's Java adapter API, for the tests and the example only; on GoldenGate the real API is used.
package oracle.goldengate.datasource;

/**
 * One column of an operation: its before and after images, each null when the trail has none.
 */
public class DsColumn {

    public static class Image {
        private final String value;

        Image(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final String before;
    private final String after;

    public DsColumn(String before, String after) {
        this.before = before;
        this.after = after;
    }

    public boolean isMissing() {
        return before == null && after == null;
    }

    public boolean hasBeforeValue() {
        return before != null;
    }

    public boolean hasAfterValue() {
        return after != null;
    }

    public String getBeforeValue() {
        return before;
    }

    public String getAfterValue() {
        return after;
    }

    public Image getBefore() {
        return new Image(before);
    }

    public Image getAfter() {
        return new Image(after);
    }

    public boolean isChanged() {
        return !isMissing() && (before == null || !before.equals(after));
    }
}

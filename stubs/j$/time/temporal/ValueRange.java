// Stand-in for the desugaring runtime's j$.time.temporal.ValueRange, handed on to java.time.
package j$.time.temporal;

public final class ValueRange {
    private final java.time.temporal.ValueRange range;

    ValueRange(java.time.temporal.ValueRange range) {
        this.range = range;
    }

    public int checkValidIntValue(long value, TemporalField field) {
        if (!range.isValidIntValue(value)) {
            throw new j$.time.DateTimeException("Invalid value for " + field + ": " + value);
        }
        return (int) value;
    }
}

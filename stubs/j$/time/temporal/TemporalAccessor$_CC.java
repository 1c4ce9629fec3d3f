// Stand-in for the desugaring runtime's j$.time.temporal.TemporalAccessor$_CC: the default range
// of a field.
package j$.time.temporal;

public final class TemporalAccessor$_CC {
    private TemporalAccessor$_CC() {
    }

    public static ValueRange $default$range(TemporalAccessor temporal, TemporalField field) {
        if (field instanceof ChronoField && temporal.isSupported(field)) {
            return ((ChronoField) field).range();
        }
        throw new UnsupportedTemporalTypeException("Unsupported field: " + field);
    }
}

// Stand-in for the desugaring runtime's j$.time.temporal.ChronoField: the four fields an Instant
// has, with their ranges taken from java.time.
package j$.time.temporal;

public enum ChronoField implements TemporalField {
    NANO_OF_SECOND, MICRO_OF_SECOND, MILLI_OF_SECOND, INSTANT_SECONDS;

    public ValueRange range() {
        return new ValueRange(java.time.temporal.ChronoField.valueOf(name()).range());
    }

    public int checkValidIntValue(long value) {
        return range().checkValidIntValue(value, this);
    }

    @Override
    public long getFrom(TemporalAccessor temporal) {
        return temporal.getLong(this);
    }

    @Override
    public boolean isSupportedBy(TemporalAccessor temporal) {
        return temporal.isSupported(this);
    }
}

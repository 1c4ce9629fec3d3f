// Stand-in for the desugaring runtime's j$.time.temporal.TemporalField.
package j$.time.temporal;

public interface TemporalField {
    long getFrom(TemporalAccessor temporal);

    boolean isSupportedBy(TemporalAccessor temporal);
}

// Stand-in for the desugaring runtime's j$.time.temporal.TemporalAccessor.
package j$.time.temporal;

public interface TemporalAccessor {
    boolean isSupported(TemporalField field);

    long getLong(TemporalField field);

    Object query(TemporalQuery query);
}

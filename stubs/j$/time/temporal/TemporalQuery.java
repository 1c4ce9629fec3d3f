// Stand-in for the desugaring runtime's j$.time.temporal.TemporalQuery.
package j$.time.temporal;

public interface TemporalQuery {
    Object queryFrom(TemporalAccessor temporal);
}

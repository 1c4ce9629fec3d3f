// Stand-in for the desugaring runtime's query singleton of this name: it asks the temporal itself.
package j$.time.temporal;

public final class TemporalQueries$$ExternalSyntheticLambda3 implements TemporalQuery {
    public static final TemporalQueries$$ExternalSyntheticLambda3 INSTANCE = new TemporalQueries$$ExternalSyntheticLambda3();

    @Override
    public Object queryFrom(TemporalAccessor temporal) {
        return temporal.query(this);
    }
}

// Stand-in for the desugaring runtime's query singleton of this name: it asks the temporal itself.
package j$.time.temporal;

public final class TemporalQueries$$ExternalSyntheticLambda0 implements TemporalQuery {
    public static final TemporalQueries$$ExternalSyntheticLambda0 INSTANCE = new TemporalQueries$$ExternalSyntheticLambda0();

    @Override
    public Object queryFrom(TemporalAccessor temporal) {
        return temporal.query(this);
    }
}

// Stand-in for the desugaring runtime's query singleton of this name: it asks the temporal itself.
package j$.time.temporal;

public final class TemporalQueries$$ExternalSyntheticLambda5 implements TemporalQuery {
    public static final TemporalQueries$$ExternalSyntheticLambda5 INSTANCE = new TemporalQueries$$ExternalSyntheticLambda5();

    @Override
    public Object queryFrom(TemporalAccessor temporal) {
        return temporal.query(this);
    }
}

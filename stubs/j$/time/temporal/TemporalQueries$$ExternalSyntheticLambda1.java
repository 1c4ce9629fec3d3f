// Stand-in for the desugaring runtime's query singleton of this name: it asks the temporal itself.
package j$.time.temporal;

public final class TemporalQueries$$ExternalSyntheticLambda1 implements TemporalQuery {
    public static final TemporalQueries$$ExternalSyntheticLambda1 INSTANCE = new TemporalQueries$$ExternalSyntheticLambda1();

    @Override
    public Object queryFrom(TemporalAccessor temporal) {
        return temporal.query(this);
    }
}

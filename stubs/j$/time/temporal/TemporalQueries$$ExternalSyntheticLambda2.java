// Stand-in for the desugaring runtime's query singleton of this name: it asks the temporal itself.
package j$.time.temporal;

public final class TemporalQueries$$ExternalSyntheticLambda2 implements TemporalQuery {
    public static final TemporalQueries$$ExternalSyntheticLambda2 INSTANCE = new TemporalQueries$$ExternalSyntheticLambda2();

    @Override
    public Object queryFrom(TemporalAccessor temporal) {
        return temporal.query(this);
    }
}

// Stand-in for the desugaring runtime's j$.time.temporal.TemporalQueries; its queries are the
// TemporalQueries$$ExternalSyntheticLambda singletons beside it.
package j$.time.temporal;

public final class TemporalQueries {
    public static int $r8$clinit;

    private TemporalQueries() {
    }
}

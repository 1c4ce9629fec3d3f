// Stand-in for the desugaring runtime's j$.time.ZoneOffset: only the UTC constant is used.
package j$.time;

public final class ZoneOffset {
    public static final ZoneOffset UTC = new ZoneOffset();

    private ZoneOffset() {
    }
}

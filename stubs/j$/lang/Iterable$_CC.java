// Stand-in for the desugaring runtime's j$.lang.Iterable$_CC: the exact long arithmetic that
// j$.time.Instant calls, handed on to java.lang.Math.
package j$.lang;

public final class Iterable$_CC {
    private Iterable$_CC() {
    }

    public static long m(long x, long y) {
        return Math.addExact(x, y);
    }

    public static long m$1(long x, long y) {
        return Math.floorMod(x, y);
    }

    public static long m$2(long x, long y) {
        return Math.floorDiv(x, y);
    }

    public static long m$3(long x, long y) {
        return Math.multiplyExact(x, y);
    }
}

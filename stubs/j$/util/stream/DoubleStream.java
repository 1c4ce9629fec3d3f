// Stand-in for the desugaring runtime's j$.util.stream.DoubleStream: the members TrackingUtil
// calls, handed on to java.util.stream.
package j$.util.stream;

import j$.util.OptionalDouble;

public final class DoubleStream {
    private final java.util.stream.DoubleStream stream;

    private DoubleStream(java.util.stream.DoubleStream stream) {
        this.stream = stream;
    }

    public static DoubleStream of(double... values) {
        return new DoubleStream(java.util.stream.DoubleStream.of(values));
    }

    public DoubleStream sorted() {
        return new DoubleStream(stream.sorted());
    }

    public DoubleStream skip(long n) {
        return new DoubleStream(stream.skip(n));
    }

    public DoubleStream limit(long maxSize) {
        return new DoubleStream(stream.limit(maxSize));
    }

    public OptionalDouble average() {
        return new OptionalDouble(stream.average());
    }

    public OptionalDouble findFirst() {
        return new OptionalDouble(stream.findFirst());
    }
}

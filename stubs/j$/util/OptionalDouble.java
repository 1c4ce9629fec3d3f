// Stand-in for the desugaring runtime's j$.util.OptionalDouble, handed on to java.util.
package j$.util;

public final class OptionalDouble {
    private final java.util.OptionalDouble optional;

    public OptionalDouble(java.util.OptionalDouble optional) {
        this.optional = optional;
    }

    public double getAsDouble() {
        return optional.getAsDouble();
    }
}

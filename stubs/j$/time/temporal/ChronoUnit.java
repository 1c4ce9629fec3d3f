// Stand-in for the desugaring runtime's j$.time.temporal.ChronoUnit: the precision Instant reports.
package j$.time.temporal;

public enum ChronoUnit {
    NANOS
}

// Stand-in for the desugaring runtime's j$.time.DateTimeException.
package j$.time;

public class DateTimeException extends RuntimeException {
    public DateTimeException(String message) {
        super(message);
    }
}

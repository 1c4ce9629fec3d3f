/*
 * Models a point on the UTC time line as seconds from the epoch plus nanoseconds within that
 * second, from 0 to 999,999,999. The factories split a millisecond or second-plus-nanosecond input
 * with floor division so the nano part is never negative, and create enforces the supported second
 * range. Field access, queries and toString follow the java.time TemporalAccessor contract, and
 * toString formats through DateTimeFormatter.ISO_INSTANT.
 */
package j$.time;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.temporal.TemporalQueries;
import java.time.temporal.TemporalQuery;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.time.temporal.ValueRange;

public final class Instant
  implements TemporalAccessor, Comparable, Serializable {
  /**
   * The zero instant, which create returns as this shared object whenever both parts are zero.
   */
  public static final Instant EPOCH = new Instant(0, 0);
  private final int nanos;
  private final long seconds;

  static {
    // Builds the minimum and maximum instants at class load and discards them; both lie exactly on
    // the bounds that create checks, so both pass.
    ofEpochSecond(-31557014167219200L, 0L);
    ofEpochSecond(31556889864403199L, 999999999L);
  }

  public static Instant now() {
    return ofEpochMilli(System.currentTimeMillis());
  }

  public int compareTo(Object other) {
    Instant otherInstant = (Instant)other;
    int cmp = Long.compare(this.seconds, otherInstant.seconds);
    if (cmp != 0) {
      return cmp;
    }
    // Nanos stay within 0..999,999,999, so this difference cannot overflow an int.
    return this.nanos - otherInstant.nanos;
  }

  public int get(TemporalField field) {
    int nanosOfSecond;
    if ((field instanceof ChronoField)) {
      ChronoField f = (ChronoField)field;
      switch (f) {
        case NANO_OF_SECOND: 
          return this.nanos;
        case MICRO_OF_SECOND: 
          nanosOfSecond = this.nanos;
          return nanosOfSecond / 1000;
        case MILLI_OF_SECOND: 
          nanosOfSecond = this.nanos;
          return nanosOfSecond / 1000000;
        case INSTANT_SECONDS: 
          // A seconds value outside int range throws from this check; otherwise the code still
          // reaches the unsupported-field exception, so seconds are only readable through getLong.
          ChronoField.INSTANT_SECONDS.checkValidIntValue(this.seconds);
          break;
        default:
          break;
        }
      throw new UnsupportedTemporalTypeException("Unsupported field: " + field);
    }
    // Fields that are not ChronoFields are read through getLong, and the value must fit both the
    // field's range and an int.
    return (int)range(field).checkValidIntValue(getLong(field), field);
  }
  
  private Instant(long epochSecond, int nanos) {
    this.seconds = epochSecond;
    this.nanos = nanos;
  }
  
  private static Instant create(long seconds, int nanoOfSecond) {
    // The OR of the two parts is zero only when both are zero.
    if ((seconds | nanoOfSecond) == 0L) {
      return EPOCH;
    }
    if ((seconds < -31557014167219200L) || (seconds > 31556889864403199L)) {
      throw new DateTimeException("Instant exceeds minimum or maximum instant");
    }
    return new Instant(seconds, nanoOfSecond);
  }
  
  public static Instant ofEpochMilli(long epochMilli) {
    // Floor division keeps the millisecond part non-negative: -1 ms gives seconds -1 and 999 ms,
    // so nanos of 999,000,000.
    long secs = Math.floorDiv(epochMilli, 1000L);
    int mos = (int)Math.floorMod(epochMilli, 1000L);
    return create(secs, mos * 1000000);
  }
  
  public static Instant ofEpochSecond(long epochSecond, long nanoAdjustment) {
    // Whole seconds carried out of the adjustment are added with addExact, which throws on long
    // overflow; (5, 1,500,000,000) gives 6 s and 500,000,000 ns, and (5, -1) gives 4 s and
    // 999,999,999 ns.
    long secs = Math.addExact(epochSecond, Math.floorDiv(nanoAdjustment, 1000000000L));
    int nos = (int)Math.floorMod(nanoAdjustment, 1000000000L);
    return create(secs, nos);
  }
  
  public boolean equals(Object otherInstant) {
    if (this == otherInstant) {
      return true;
    }
    if ((otherInstant instanceof Instant)) {
      Instant other = (Instant)otherInstant;
      return (this.seconds == other.seconds) && (this.nanos == other.nanos);
    }
    return false;
  }
  
  public long getEpochSecond() {
    return this.seconds;
  }
  
  public long getLong(TemporalField field) {
    int nanosOfSecond;
    if ((field instanceof ChronoField)) {
      ChronoField f = (ChronoField)field;
      switch (f) {
      case NANO_OF_SECOND: 
        return this.nanos;
      case MICRO_OF_SECOND: 
        nanosOfSecond = this.nanos;
        return nanosOfSecond / 1000;
      case MILLI_OF_SECOND: 
        nanosOfSecond = this.nanos;
        return nanosOfSecond / 1000000;
      case INSTANT_SECONDS: 
        return this.seconds;
      default:
        break;
      }
      throw new UnsupportedTemporalTypeException("Unsupported field: " + field);
    }
    return field.getFrom(this);
  }
  
  public int getNano() {
    return this.nanos;
  }
  
  public int hashCode() {
    // Folds the 64-bit seconds into 32 bits by XOR of its halves, then mixes in the nanos.
    return (int)(this.seconds ^ this.seconds >>> 32) + 51 * this.nanos;
  }
  
  public boolean isSupported(TemporalField field) {
    if ((field instanceof ChronoField)) {
      return (field == ChronoField.INSTANT_SECONDS) || (field == ChronoField.NANO_OF_SECOND) || (field == ChronoField.MICRO_OF_SECOND) || (field == ChronoField.MILLI_OF_SECOND);
    }
    return (field != null) && (field.isSupportedBy(this));
  }
  
  public Object query(TemporalQuery query) {
    // Precision is nanoseconds, while zone, offset, chronology, date and time queries answer null
    // because an instant carries none of them.
    if (query == TemporalQueries.precision()) {
      return ChronoUnit.NANOS;
    }
    if (query == TemporalQueries.chronology() || query == TemporalQueries.zoneId() || query == TemporalQueries.zone() || query == TemporalQueries.offset() || query == TemporalQueries.localDate() || query == TemporalQueries.localTime()) {
      return null;
    }
    return query.queryFrom(this);
  }
  
  public ValueRange range(TemporalField field) {
    return TemporalAccessor.super.range(field);
  }
  
  public long toEpochMilli() {
    // Working from seconds + 1 and then subtracting 1000 ms keeps the product nearer zero; for
    // example, seconds -1 with nanos 500,000,000 gives 0 + (500 - 1000) = -500 ms. Overflow in
    // either step throws ArithmeticException.
    if ((this.seconds < 0L) && (this.nanos > 0)) {
      long millis = Math.multiplyExact(this.seconds + 1L, 1000L);
      long adjustment = this.nanos / 1000000 - 1000;
      return Math.addExact(millis, adjustment);
    }
    long millis = Math.multiplyExact(this.seconds, 1000L);
    return Math.addExact(millis, this.nanos / 1000000);
  }
  
  public String toString() {
    // The output is UTC text in ISO-8601 form ending in Z.
    return DateTimeFormatter.ISO_INSTANT.format(this);
  }
}

package dratalix.mongodbcloud.adapter.mongodb;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Converts between BigDecimal and the BSON Decimal128 value (IEEE 754-2008 decimal128, binary
 * integer significand encoding): a sign bit, a 14-bit exponent biased by 6176 and a coefficient of
 * at most 34 decimal digits, stored as two little-endian 64-bit halves, low half first.
 */
public class Decimal128Codec
{
    static String revision = "$Revision: #1 $";

    /**
     * The stored exponent is exponent + 6176, so MIN_EXPONENT is stored as 0 and MAX_EXPONENT as
     * 12287 (0x2FFF). The top two of the 14 bits are therefore never both set, which keeps encoded
     * values out of the layout readDecimal treats as special or non-canonical.
     */
    private static final int EXPONENT_BIAS = 6176;
    private static final int MIN_EXPONENT = -6176;
    private static final int MAX_EXPONENT = 6111;
    private static final int MAX_DIGITS = 34;
    private static final long SIGN_BIT = 0x8000000000000000L;
    /**
     * 10^34 - 1, the largest canonical coefficient. It is below 2^113, so it fits in the 64 low
     * bits plus the 49 low bits of the high half.
     */
    private static final BigInteger MAX_COEFFICIENT = BigInteger.TEN.pow(MAX_DIGITS).subtract(BigInteger.ONE);

    private final long low;
    private final long high;

    /**
     * Encodes a value; more than 34 significant digits are rounded half-even, as decimal128 itself
     * rounds. A value whose exponent is too large even after padding the coefficient with zeros
     * does not fit and throws NumberFormatException.
     */
    public Decimal128Codec(BigDecimal value)
    {
        // Rounding to 34 digits lowers the scale and so can raise the exponent; the range checks
        // below must therefore come after it.
        BigDecimal v = value.round(MathContext.DECIMAL128);
        int exponent = -v.scale();
        if (exponent < MIN_EXPONENT)
        {
            // Too many fraction digits: drop them (the value may round to zero).
            v = v.setScale(-MIN_EXPONENT, RoundingMode.HALF_EVEN);
            exponent = MIN_EXPONENT;
        }
        else if (exponent > MAX_EXPONENT)
        {
            // Move the surplus exponent into the coefficient as trailing zeros.
            v = v.setScale(-MAX_EXPONENT);
            exponent = MAX_EXPONENT;
            if (v.precision() > MAX_DIGITS)
                throw new NumberFormatException("Decimal128 overflow: " + value);
        }
        BigInteger unscaled = v.unscaledValue();
        BigInteger coefficient = unscaled.abs();
        long sign = unscaled.signum() < 0 ? SIGN_BIT : 0L;
        // The low 64 bits of the coefficient. longValue keeps them even when bit 63 is set, which
        // makes low negative as a long.
        this.low = coefficient.longValue();
        // For 1.5, the coefficient is 15 and the exponent -1, stored as 6175 (0x181F), so high =
        // 0x303E000000000000 and low = 15. A zero encodes with sign 0, as BigDecimal has no
        // negative zero.
        this.high = sign | ((long) (exponent + EXPONENT_BIAS) << 49) | coefficient.shiftRight(64).longValue();
    }

    public long getLow()
    {
        return low;
    }

    public long getHigh()
    {
        return high;
    }

    /**
     * Decodes the 16-byte value that starts at offset[1]. Infinity and NaN have no BigDecimal form
     * and throw NumberFormatException, as BigDecimal does for them; a non-canonical coefficient
     * (more than 34 digits) reads as zero, as the standard prescribes.
     */
    public static BigDecimal readDecimal(byte[] buffer, int[] offset)
    {
        long lo = MongoDbAccessor.readInt64(buffer, offset[1]);
        long hi = MongoDbAccessor.readInt64(buffer, offset[1] + 8);
        boolean negative = (hi & SIGN_BIT) != 0;
        int exponent;
        BigInteger coefficient;
        // Bits 62 and 61 both set select the other layout: NaN, Infinity, or an exponent at bits
        // 60..47 with a coefficient too large to be canonical.
        if ((hi & 0x6000000000000000L) == 0x6000000000000000L)
        {
            if ((hi & 0x7800000000000000L) == 0x7800000000000000L)
                throw new NumberFormatException(
                        (hi & 0x7C00000000000000L) == 0x7C00000000000000L ? "Decimal128 NaN" : "Decimal128 Infinity");
            // The implied coefficient 0b100 << 110 exceeds 34 digits, so it is not canonical.
            exponent = (int) ((hi >>> 47) & 0x3FFF) - EXPONENT_BIAS;
            coefficient = BigInteger.ZERO;
        }
        else
        {
            // Stored exponent in bits 62..49; the coefficient is the 49 bits below plus all 64
            // bits of lo.
            exponent = (int) ((hi >>> 49) & 0x3FFF) - EXPONENT_BIAS;
            // lo is split so that it reads as unsigned; BigInteger.valueOf(lo) alone would be
            // negative whenever bit 63 of lo is set.
            coefficient = BigInteger.valueOf(hi & 0x0001FFFFFFFFFFFFL).shiftLeft(64)
                    .or(BigInteger.valueOf(lo >>> 1).shiftLeft(1))
                    .or(BigInteger.valueOf(lo & 1L));
            if (coefficient.compareTo(MAX_COEFFICIENT) > 0)
                coefficient = BigInteger.ZERO;
        }
        // A negative zero loses its sign here, since BigDecimal has no -0.
        if (negative)
            coefficient = coefficient.negate();
        // The scale is the negated exponent: coefficient 15 with exponent -1 gives 1.5.
        return new BigDecimal(coefficient, -exponent);
    }
}

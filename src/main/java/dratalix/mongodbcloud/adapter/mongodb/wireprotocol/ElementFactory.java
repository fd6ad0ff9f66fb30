/*
 * Builds the BSON element that a bound SQL value is sent as, for a given session and optional
 * column. create checks three things in turn: a null value, then a 24-digit hex string bound to an
 * ObjectId column, then the jdbcType code. Each branch converts the value with one of the private
 * to* helpers. The helpers take the value either in its Java type or as text, so "42" bound as
 * INTEGER still becomes a 32-bit integer. The class keeps no state.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;

/**
 * Turns one SQL value into the BSON element that carries it: the SQL type picks the element type,
 * and a string bound to an ObjectId field becomes an ObjectId. A null value gives a BSON null.
 */
public class ElementFactory
{
	static 	String 	revision = "$Revision: #1 $";

	/**
	 * The engine's own codes for BIGINT and VARBINARY, as adapter.mongodb.BsonType carries them.
	 */
	private static final int INTERNAL_BIGINT = 25;
	private static final int INTERNAL_BINARY = 60;
	private static final int INTERNAL_VARBINARY = 61;

	/**
	 * Everything is static, so no instance is ever made.
	 */
	private ElementFactory()
	{
	}

	/**
	 * Creates the element named name for value. jdbcType is a java.sql.Types code (or the engine's
	 * BIGINT/BINARY codes); field, when given, is the column the value is compared with or stored
	 * into.
	 */
	public static BsonElement create(MongoDbSession connection, String name, int jdbcType, Object value, MongoField field)
	{
		if (null == value) { return new NullElement(name); }

		// All four conditions must hold: "abc" on an ObjectId column, or a 24-digit hex string on
		// another column, falls through to the switch on jdbcType.
		if (null != field
				&& dratalix.mongodbcloud.adapter.mongodb.BsonType.OBJECT_ID == field.getValueType()
				&& value instanceof String
				&& ((String) value).matches("[0-9a-fA-F]{24}"))
		{
			return new ObjectIdElement(name, (String) value);
		}

		// Any code not listed here, including the character types, takes the default and is sent
		// as the value's toString text.
		switch (jdbcType)
		{
		case Types.BOOLEAN:
		case Types.BIT:
			return new BsonBooleanElement(name, (byte) (toBoolean(value) ? 1 : 0));

		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			// intValue drops any fraction, so text "12.7" gives 12.
			return new Int32Element(name, toNumber(value).intValue());

		case Types.BIGINT:
		case INTERNAL_BIGINT:
			return new Int64Element(name, toNumber(value).longValue());

		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return new DoubleElement(name, toNumber(value).doubleValue());

		case Types.DECIMAL:
		case Types.NUMERIC:
			return new Decimal128Element(name, toBigDecimal(value));

		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return new DateElement(name, toMillis(value));

		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
		case INTERNAL_BINARY:
		case INTERNAL_VARBINARY:
			return new BsonBinaryElement(name, toBytes(value));

		default:
			return new StringElement(name, value.toString());
		}
	}

	private static boolean toBoolean(Object value)
	{
		if (value instanceof Boolean) { return (Boolean) value; }
		if (value instanceof Number) { return 0 != ((Number) value).intValue(); }
		String s = value.toString().trim();
		// Any other text, such as "yes" or "2", gives false.
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	private static Number toNumber(Object value)
	{
		if (value instanceof Number) { return (Number) value; }
		if (value instanceof Boolean) { return ((Boolean) value) ? 1 : 0; }
		// Text that is not a number makes the BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(value.toString().trim());
	}

	private static BigDecimal toBigDecimal(Object value)
	{
		if (value instanceof BigDecimal) { return (BigDecimal) value; }
		// valueOf(double) goes through the double's shortest decimal text, so 0.1 gives 0.1 and
		// not its full binary expansion.
		if (value instanceof Double || value instanceof Float) { return BigDecimal.valueOf(((Number) value).doubleValue()); }
		if (value instanceof Number) { return BigDecimal.valueOf(((Number) value).longValue()); }
		return new BigDecimal(value.toString().trim());
	}

	private static long toMillis(Object value)
	{
		if (value instanceof DateTimeData)
		{
			DateTimeData dt = (DateTimeData) value;
			// Whole milliseconds only: 5 seconds and 250000000 nanos give 5250, and any
			// sub-millisecond rest is dropped.
			return dt.getSeconds() * 1000L + dt.getNanos() / 1000000;
		}
		if (value instanceof java.util.Date) { return ((java.util.Date) value).getTime(); }
		if (value instanceof Number) { return ((Number) value).longValue(); }
		String s = value.toString().trim();
		// A 10-character text is read as a date without a time, and any other text as a full
		// timestamp. Both are read in the JVM's default time zone, and a malformed text throws
		// IllegalArgumentException.
		if (s.length() == 10) { return java.sql.Date.valueOf(s).getTime(); }
		return java.sql.Timestamp.valueOf(s).getTime();
	}

	private static byte[] toBytes(Object value)
	{
		if (value instanceof byte[]) { return (byte[]) value; }
		if (value instanceof BinaryData) { return ((BinaryData) value).getBytes(); }
		String s = value.toString();
		try
		{
			return ObjectIdElement.decodeHex(s, 0, s.length());
		}
		catch (java.io.IOException e)
		{
			// Text that decodeHex rejects is sent as its UTF-8 bytes instead.
			return s.getBytes(StandardCharsets.UTF_8);
		}
	}
}

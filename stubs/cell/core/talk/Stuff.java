/* Stand-in for the framework's cell.core.talk.Stuff: a small working replacement, written from this project's calls. */
package cell.core.talk;

import org.json.JSONObject;

/**
 * One typed value of a {@link Primitive}. The getValueAs methods return the value in the asked
 * type; numbers convert between number types, strings are parsed, and any value can be read as
 * a string.
 */
public class Stuff {

	private final LiteralBase literalBase;

	private final Object value;

	public Stuff(String value) {
		this(LiteralBase.STRING, value);
	}

	public Stuff(int value) {
		this(LiteralBase.INT, Integer.valueOf(value));
	}

	public Stuff(long value) {
		this(LiteralBase.LONG, Long.valueOf(value));
	}

	public Stuff(float value) {
		this(LiteralBase.FLOAT, Float.valueOf(value));
	}

	public Stuff(double value) {
		this(LiteralBase.DOUBLE, Double.valueOf(value));
	}

	public Stuff(boolean value) {
		this(LiteralBase.BOOL, Boolean.valueOf(value));
	}

	public Stuff(JSONObject value) {
		this(LiteralBase.JSON, value);
	}

	private Stuff(LiteralBase literalBase, Object value) {
		if (null == value) {
			throw new IllegalArgumentException("Stuff value must not be null");
		}
		this.literalBase = literalBase;
		this.value = value;
	}

	public LiteralBase getLiteralBase() {
		return this.literalBase;
	}

	public String getValueAsString() {
		return this.value.toString();
	}

	public int getValueAsInt() {
		if (this.value instanceof String) {
			return Integer.parseInt(((String) this.value).trim());
		}
		return this.asNumber().intValue();
	}

	public long getValueAsLong() {
		if (this.value instanceof String) {
			return Long.parseLong(((String) this.value).trim());
		}
		return this.asNumber().longValue();
	}

	public float getValueAsFloat() {
		if (this.value instanceof String) {
			return Float.parseFloat(((String) this.value).trim());
		}
		return this.asNumber().floatValue();
	}

	public double getValueAsDouble() {
		if (this.value instanceof String) {
			return Double.parseDouble(((String) this.value).trim());
		}
		return this.asNumber().doubleValue();
	}

	public boolean getValueAsBool() {
		if (this.value instanceof Boolean) {
			return ((Boolean) this.value).booleanValue();
		}
		if (this.value instanceof String) {
			return Boolean.parseBoolean(((String) this.value).trim());
		}
		if (this.value instanceof Number) {
			return ((Number) this.value).doubleValue() != 0.0;
		}
		throw new IllegalStateException("Stuff of " + this.literalBase + " can not be read as bool");
	}

	/**
	 * The JSON value itself, or a JSON object parsed from a string value.
	 */
	public JSONObject getValueAsJson() {
		if (this.value instanceof JSONObject) {
			return (JSONObject) this.value;
		}
		if (this.value instanceof String) {
			return new JSONObject((String) this.value);
		}
		throw new IllegalStateException("Stuff of " + this.literalBase + " can not be read as JSON");
	}

	private Number asNumber() {
		if (this.value instanceof Number) {
			return (Number) this.value;
		}
		if (this.value instanceof Boolean) {
			return ((Boolean) this.value).booleanValue() ? 1 : 0;
		}
		throw new IllegalStateException("Stuff of " + this.literalBase + " can not be read as a number");
	}
}

/* Stand-in for the framework's cell.core.talk.Stuff: a small working replacement, written from this project's calls. */
package cell.core.talk;

import org.json.JSONObject;

/**
 * One typed value of a {@link Primitive}. Each getValueAs method returns the value stored in its
 * own type; any value can be read as a string.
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
		return (Integer) this.value;
	}

	public long getValueAsLong() {
		return (Long) this.value;
	}

	public float getValueAsFloat() {
		return (Float) this.value;
	}

	public double getValueAsDouble() {
		return (Double) this.value;
	}

	public boolean getValueAsBool() {
		return (Boolean) this.value;
	}

	public JSONObject getValueAsJson() {
		return (JSONObject) this.value;
	}
}

/* Stand-in for the framework's cell.core.net.Endpoint: a small host/port value class, written from this project's calls. */
package cell.core.net;

import org.json.JSONObject;

import java.util.Objects;

/**
 * A network address given as host and port. Equal host strings and ports make equal endpoints,
 * so it can be used as a map key.
 */
public class Endpoint {

	private final String host;

	private final int port;

	public Endpoint(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Reads the keys "host" and "port"; a missing key throws JSONException.
	 */
	public Endpoint(JSONObject json) {
		this(json.getString("host"), json.getInt("port"));
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("host", this.host);
		json.put("port", this.port);
		return json;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Endpoint)) {
			return false;
		}
		Endpoint other = (Endpoint) obj;
		return this.port == other.port && Objects.equals(this.host, other.host);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.host, this.port);
	}

	@Override
	public String toString() {
		return this.host + ":" + this.port;
	}

}

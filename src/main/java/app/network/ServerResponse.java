/*
 * Holds a result code and a reply body, and parses a non-empty body with ResponseParser.
 */
package app.network;

public class ServerResponse {
	public int code = 0;
	public String body = null;

	/**
	 * resCode is ignored, so code starts at 0.
	 */
	public ServerResponse(int resCode) {
	}

	public ResponseParser parse() {
		if (body != null && body.length() >= 1) {
			return new ResponseParser(this.body);
		}
		return null;
	}

}

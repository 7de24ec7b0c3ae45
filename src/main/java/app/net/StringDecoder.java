package app.net;

/**
 * Holds a text that the code keeps encoded. This build has no decoder for it: decode() hands the
 * stored text back as it is.
 */
public class StringDecoder {
	public final String encoded;

	public StringDecoder(String encoded) {
		this.encoded = encoded;
	}

	public String decode() {
		return encoded;
	}
}

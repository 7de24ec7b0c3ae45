/*
 * Maps integer codes to speed constants; fromValue returns the constant whose code matches and
 * throws an Error for any unknown code.
 */
package app.html;

public enum ConnectionSpeed {
	FASTEST(1),
	FASTER(3),
	DEFAULT(0),
	SLOWER(2);
	
	public final int value;
	
	ConnectionSpeed(int value) {
		this.value = value;
	}

	public static ConnectionSpeed fromValue(int value) {
		if (value == 0) {
			return DEFAULT;
		}
		for (ConnectionSpeed sp : ConnectionSpeed.values()) {
			if (sp.value == value) {
				return sp;
			}
		}
		throw new Error("Flags: " + value);
	}
}

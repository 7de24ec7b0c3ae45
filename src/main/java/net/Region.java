package net;

import java.util.Locale;

/**
 * The region the device is set to, for the choice of web search in the recorder.
 */
public class Region {

	public static boolean isChina() {
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
	}
}

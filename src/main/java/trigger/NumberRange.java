package trigger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The number a tracker watches: where it stands on the page (a CSS path, null for the whole
 * text) and the bounds it must keep (null = open). Stored in the tracker as JSON.
 */
public class NumberRange {
	private String cssPath;
	private Double from;
	private Double to;

	public String getCssPath() {
		return cssPath;
	}

	public void setCssPath(String cssPath) {
		this.cssPath = cssPath;
	}

	public Double getFrom() {
		return from;
	}

	public void setFrom(Double from) {
		this.from = from;
	}

	public Double getTo() {
		return to;
	}

	public void setTo(Double to) {
		this.to = to;
	}

	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("css", cssPath);
			if (from != null) {
				json.put("from", from.doubleValue());
			}
			if (to != null) {
				json.put("to", to.doubleValue());
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Reads toJson's form; text that is no such JSON gives a range without bounds. */
	public static NumberRange parse(String text) {
		NumberRange range = new NumberRange();
		try {
			JSONObject json = new JSONObject(text);
			range.cssPath = json.has("css") ? json.getString("css") : null;
			range.from = json.has("from") ? json.getDouble("from") : null;
			range.to = json.has("to") ? json.getDouble("to") : null;
		} catch (JSONException e) {
			// no bounds
		}
		return range;
	}
}

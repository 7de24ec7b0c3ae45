/*
 * Models one recorded browser step, such as loading an address, following a link, submitting a
 * form, typing into an input or clicking. It also offers static helpers that read or rewrite lists
 * of such steps. Each action carries a Type, a target, a CSS selector and a data string. For Click
 * and InputChange, the data is a query-style string: parseParams turns it into ClickParams, and
 * ClickParams.toString writes it back with the same keys. parseLine builds actions from
 * tab-separated lines, and mergeClicks and removeRedundantClicks rewrite click sequences in place.
 * equals and hashCode compare every field except group and ignore.
 */
package me.weltevo.macros;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;

import app.html.HtmlForm;
import app.html.HtmlForm.FormField;
import app.net.UrlUtils;
import app.util.Logger2;
import app.util.TextUtils2;

public class MacroAction implements Serializable {

	private static final long serialVersionUID = -5437675459667047357L;

	/**
	 * Never null, because the constructor rejects null and there is no setter for it.
	 */
	private Type type;
	private String target;
	private String css;
	private String data;
	private String group;
	/**
	 * Marks an action to be skipped; toString prefixes such actions with "--", and equals and
	 * hashCode ignore this flag.
	 */
	private boolean ignore;
	/**
	 * URL of the page the action was recorded on; getUrl returns it for every type except Address.
	 */
	private String originUrl;
	
	/**
	 * Whether the action leaves the browser on the current page; parseLine sets it from the type's
	 * default, and MacroRecorder uses it to decide whether to append an action at once or hold it
	 * until a new page loads.
	 */
	private boolean samePage;
	
	/**
	 * Parsed form of a click's data string, where -1 marks an unset number and null marks an unset
	 * string.
	 */
	public static class ClickParams {
		public int phase = -1;
		public long elementId = -1;
		public double x = -1;
		public double y = -1;
		public int width = -1;
		public int height = -1;
		public String inside;
		public String tag;
		public String innerText;
		public double insideWidth = -1;
		public double insideHeight = -1;

		@Override
		public String toString() {
			// Phase is always written, even when it is -1, while the other fields are written only
			// when set, so unset values never reach the data string.
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("phase", phase);
			if (elementId != -1) {
				params.put("id", elementId);
			}
			// y is written only together with x, so a y without a non-negative x is dropped.
			if (x >= 0) {
				params.put("x", x);
				params.put("y", y);
			}
			if (tag != null) {
				params.put("tag", tag);
			}
			if (width > 0) {
				params.put("w", width);
			}
			if (height > 0) {
				params.put("h", height);
			}
			if (inside != null) {
				params.put("inside", inside);
			}
			if (innerText != null) {
				params.put("innerText", innerText);
			}
			if (insideWidth > 0) {
				params.put("insideW", insideWidth);
			}
			if (insideHeight > 0) {
				params.put("insideH", insideHeight);
			}
			return UrlUtils.buildQuery(params).toString();
		}

	}

	/**
	 * The type is required, but the target may be null, for example when the recorder builds an
	 * Address from a missing origin URL.
	 */
	public MacroAction(Type type, String target) {
		if (type == null) {
			throw new IllegalArgumentException("type == null");
		}
		this.type = type;
		this.target = target;
	}

	/**
	 * Two actions that differ only in group or ignore compare equal, which matters for hash-based
	 * collections such as MacroRecorder's extras.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MacroAction other = (MacroAction) obj;
		if (css == null) {
			if (other.css != null) {
				return false;
			}
		} else if (!css.equals(other.css)) {
			return false;
		}
		if (data == null) {
			if (other.data != null) {
				return false;
			}
		} else if (!data.equals(other.data)) {
			return false;
		}
		if (originUrl == null) {
			if (other.originUrl != null) {
				return false;
			}
		} else if (!originUrl.equals(other.originUrl)) {
			return false;
		}
		if (samePage != other.samePage) {
			return false;
		}
		if (target == null) {
			if (other.target != null) {
				return false;
			}
		} else if (!target.equals(other.target)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	public String getCss() {
		return css;
	}

	public String getData() {
		return data;
	}

	/**
	 * Uses exactly the fields compared in equals, so the two methods must be changed together.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((css == null) ? 0 : css.hashCode());
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((originUrl == null) ? 0 : originUrl.hashCode());
		result = prime * result + (samePage ? 1231 : 1237);
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public String getGroup() {
		return group;
	}

	public String getOriginUrl() {
		return originUrl;
	}

	/**
	 * For an Address the target is the page being loaded, while for every other type the page is
	 * the one the action happened on.
	 */
	public String getUrl() {
		if (type == Type.Address) {
			return getTarget();
		} else {
			return getOriginUrl();
		}
	}

	public String getTarget() {
		return target;
	}

	public Type getType() {
		return type;
	}

	public boolean isIgnore() {
		return ignore;
	}
	
	public boolean isSamePage() {
		return samePage;
	}

	/**
	 * Builds a one-line description for logs; a Link with data "Next" on page p to target t gives
	 * "[g: null at p do follow link named 'Next' to t with css null]" when group and css are
	 * unset, and Extract adds no type text.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(128);
		if (isIgnore()) {
			s.append("--");
		}
		s.append("[");
		s.append("g: ");
		s.append(group);
		s.append(" at ");
		s.append(originUrl);
		s.append(" do ");
		switch (type) {
		case Address:
			s.append("load address");
			break;
		case Link:
			s.append("follow link named '");
			s.append(data);
			s.append("'");
			break;
		case FormGet:
		case FormPost:
			s.append(" send form (");
			s.append(css);
			s.append(") of method ");
			s.append(type == Type.FormGet ? "GET" : "POST");
			break;
		case Redirect:
			s.append(" redirect");
			break;
		case InputChange:
			s.append("input");
			break;
		case Login:
			s.append("login");
			break;
		case HttpAuth:
			s.append("HTTP Auth");
			break;
		case TrustCert:
			s.append("trusting certificate");
			break;
		case Click:
			s.append("click");
			// fall through
		default:
			break;
		}
		s.append(" to ");
		s.append(target);
		s.append(" with css ");
		s.append(css);
		s.append("]");
		return s.toString();
	}

	/**
	 * Reduces every collected URL to its main domain, dropping URLs for which no domain is found.
	 */
	public static Set<String> normalizedUrls(Collection<MacroAction> macros) {
		Set<String> normalized = new HashSet<String>();
		for (String target: collectTargets(macros)) {
			String domain = TextUtils2.getMainDomain(target);
			normalized.add(domain);
		}
		normalized.remove(null);
		return normalized;
	}
	
	/**
	 * The result always starts with an empty "Cookies" field, then holds at most one "Start URL"
	 * field followed by one field per named InputChange, in list order.
	 */
	public static Set<FormField> collectFormFields(Collection<MacroAction> macros, boolean getUrl) {
		Set<FormField> fields = new LinkedHashSet<HtmlForm.FormField>();
		FormField cookies = new FormField("Cookies", "global");
		cookies.setValue("");
		fields.add(cookies);
		for (MacroAction action : macros) {
			if (getUrl && action.getType() == Type.Address) {
				FormField addressField = new FormField("Start URL", "global");
				addressField.setValue(action.getTarget());
				fields.add(addressField);
				// Clearing the flag means only the first Address becomes the start URL; later ones
				// fall through to the InputChange check and are skipped.
				getUrl = false;
			} else if (action.getType() == Type.InputChange) {
				Map<String, String> values;
				String data = action.getData();
				try {
					values = TextUtils2.queryToMap(data);
				} catch (Exception e) {
					Logger2.logError(272938823L, "input-params", e);
					// An input whose data cannot be parsed is logged and left out instead of
					// aborting the whole collection.
					continue;
				}
				String name = values.get("name");
				String value = values.get("value");
				String type = values.get("type");
				if (name != null) {
					if (type == null) {
						// An input recorded without a type is treated as a plain text field.
						type = "text";
					}
					FormField field = new FormField(name, type);
					field.setValue(value);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * Collects each action's page URL, and for navigating types also the destination; the capacity
	 * allows for two entries per action.
	 */
	public static Set<String> collectTargets(Collection<MacroAction> macros) {
		Set<String> targets = new HashSet<String>(macros.size() * 2 + 2);
		for (MacroAction macro : macros) {
			targets.add(macro.getUrl());
			switch (macro.getType()) {
			case Link:
			case FormGet:
			case FormPost:
			case Redirect:
			case Login:
				targets.add(macro.getTarget());
				break;
			default:
				break;
			}
		}
		// Both getUrl and getTarget may return null, so null is removed once at the end.
		targets.remove(null);
		return targets;
	}
	
	/**
	 * Returns the target of the first Address that has one, or null when there is none.
	 */
	public static String findStartUrl(Collection<MacroAction> macros) {
		for (MacroAction macro : macros) {
			if (macro.getType() == MacroAction.Type.Address && macro.getTarget() != null) {
				return macro.getTarget();
			}
		}
		return null;
	}

	/**
	 * Matches the short name case-insensitively, so "FORM-POST" yields FormPost; an unknown or
	 * null name yields null.
	 */
	public static Type typeFromName(String typeName) {
		for (Type type : Type.values()) {
			if (Type.nameOf(type).equalsIgnoreCase(typeName)) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * True as soon as any action needs data from the user, such as a form, login, HTTP
	 * authentication or typed input.
	 */
	public static boolean requiresInput(Collection<MacroAction> macros) {
		for (MacroAction macro : macros) {
			switch (macro.getType()) {
			case FormGet:
			case FormPost:
			case HttpAuth:
			case Login:
			case InputChange:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	// combines consecutive clicks on the same element into one action with a bit mask of phases
	public static void mergeClicks(List<MacroAction> macros) {
		for (int i = 0; i < macros.size(); i++) {
			MacroAction prev = macros.get(i);
			if (prev.getType() != Type.Click) {
				continue;
			}
			ClickParams prevData = parseParams(prev);
			// Only clicks tied to a known element can be merged.
			if (prevData == null || prevData.elementId == -1) {
				continue;
			}
			int phase = prevData.phase;
			if (phase == -1) {
				continue;
			}
			// The phase becomes a bit mask. For example, phases 0, 1, 10 give 1 | 2 | 8 = 11,
			// because phase 10 counts as bit 3, the first click's as well as a follower's.
			int newPhase = 1 << (phase == 10 ? 3 : phase);
			int j = i + 1;
			// Following clicks on the same element are absorbed and removed; j is not advanced
			// because remove shifts the next action into slot j.
			while (j < macros.size()) {
				MacroAction next = macros.get(j);
 				if (next.getType() != Type.Click) {
					break;
				}
 				ClickParams nextData = parseParams(next);
 				if (nextData == null) {
 					break;
 				}
				int nextPhase = nextData.phase;
				long nextId = nextData.elementId;
				// Merging stops at the first click without an id or phase, or on a different
				// element.
				if (nextId == -1 || prevData.elementId != nextId || nextPhase == -1) {
					break;
				}
				if (nextPhase == 10) {
					nextPhase = 3;
				}
				newPhase |= 1 << nextPhase;
				macros.remove(j);
			}
			// Even a lone click is rewritten, so phase 2 becomes mask 4. The data is rebuilt from
			// ClickParams, so keys it does not know are dropped.
			prevData.phase = newPhase;
			prev.setData(prevData.toString());
		}
	}

	/**
	 * Expects a type name, css and target, plus an optional data field, separated by tabs; the -1
	 * limit keeps trailing empty fields, so "click\tb\tc\t" gives four tokens with empty data.
	 */
	public static MacroAction parseLine(String line, String originUrl, boolean exportedChain) throws ParseException {
		String[] tokens = line.split("\t", -1);
		if (tokens.length == 4 || tokens.length == 3) {
			String typeName = tokens[0];
			Type type = typeFromName(typeName);
			if (type == null) {
				throw new ParseException("invalid type: " + typeName, 0);
			}
			// Actions read from an exported chain may not load addresses, authenticate, redirect
			// or trust certificates.
			if (exportedChain) {
				switch (type) {
				case Address:
				case HttpAuth:
				case Redirect:
				case TrustCert:
					throw new ParseException("forbidden type: " + type, 0);
				default:
					break;
				}
			}
			String css = tokens[1];
			String target = tokens[2];
			MacroAction action = new MacroAction(type, target);
			action.setOriginUrl(originUrl);
			action.setCss(css);
			action.setSamePage(type.isDefaultSamePage());
			action.setData(tokens.length == 4 ? tokens[3] : "");
			return action;
		} else {
			throw new ParseException("bad number of tokens: " + line, 0);
		}
	}

	/**
	 * Repeats full passes until one removes nothing, because each removal shifts indexes and can
	 * expose new matches.
	 */
	public static void removeRedundantClicks(List<MacroAction> macros) {
		while (true) {
			boolean wasRemoved = false;
			for (int i = 0; i < macros.size(); i++) {
				MacroAction click = macros.get(i);
				if (click.getType() != MacroAction.Type.Click) {
					continue;
				}
				ClickParams clickParams = parseParams(click);
				if (clickParams == null) {
					continue;
				}
				long clickId = clickParams.elementId;
				if (clickId == -1 || clickParams.phase != 10) {
					continue;
				}
				// A phase-10 click directly followed by a Link is dropped, since the link step is
				// recorded separately.
				if (i + 1 < macros.size() && macros.get(i + 1).getType() == Type.Link) {
					macros.remove(i);
					for (int j = 0; j < macros.size(); j++) {
						MacroAction next = macros.get(j);
						if (next.getType() != MacroAction.Type.Click) {
							continue;
						}
						ClickParams nextParams = parseParams(next);
						if (nextParams == null) {
							continue;
						}
						// Every click on the same element id anywhere in the list is removed,
						// earlier or later; j is decremented so the action shifted into slot j is
						// still checked.
						if (clickParams.elementId == nextParams.elementId) {
							macros.remove(j);
							j--;
						}
					}
					wasRemoved = true;
				}
			}
			if (!wasRemoved) {
				break;
			}
		}
	}
	
	/**
	 * Returns null when the data is missing or cannot be parsed as a query; otherwise every
	 * recognised key fills its field, and unknown keys are ignored.
	 */
	public static ClickParams parseParams(MacroAction click) {
		String rawClickParams = click.getData();
		if (rawClickParams == null) {
			return null;
		}
		List<NameValuePair> params;
		try {
			params = TextUtils2.parseQueryParams(rawClickParams);
		} catch (URISyntaxException e) {
			Logger2.logError(20018580852161L, "mouseaction", e);
			return null;
		}
		ClickParams clickParams = new ClickParams();
		for (NameValuePair param : params) {
			String key = param.getName();
			String value = param.getValue();
			// A malformed number is logged and leaves that field at its default, while the
			// remaining keys are still read; a repeated key keeps its last value.
			try {
				switch (key) {
				case "phase":
					clickParams.phase = Integer.parseInt(value);
					break;
				case "id":
					clickParams.elementId = Long.parseLong(value);
					break;
				case "x":
					clickParams.x = Double.parseDouble(value);
					break;
				case "y":
					clickParams.y = Double.parseDouble(value);
					break;
				case "tag":
					clickParams.tag = value;
					break;
				case "w":
					clickParams.width = Integer.parseInt(value);
					break;
				case "h":
					clickParams.height = Integer.parseInt(value);
					break;
				case "inside":
					clickParams.inside = value;
					break;
				case "innerText":
					clickParams.innerText = value;
					break;
				case "insideW":
					clickParams.insideWidth = Double.parseDouble(value);
					break;
				case "insideH":
					clickParams.insideHeight = Double.parseDouble(value);
					break;
				}
			} catch (Exception e) {
				Logger2.logError(202105011730L, "parse-macros", new IllegalArgumentException("Parsing macro: " + rawClickParams, e));
			}
		}
		return clickParams;
	}

	public void setCss(String css) {
		this.css = css;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	public void setOriginUrl(String originUrl) {
		this.originUrl = originUrl;
	}
	
	public void setSamePage(boolean samePage) {
		this.samePage = samePage;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isAuthentication() {
		return type == MacroAction.Type.HttpAuth || type == MacroAction.Type.Login;
	}

	/**
	 * Each constant carries the short name used by parseLine, a language key, and whether the
	 * action stays on the same page by default. MacroRecorder.describe indexes its names by
	 * ordinal, so reordering the constants changes that mapping.
	 */
	public enum Type {
		Address("address", "macro_type_address", false), 
		Link("link", "macro_type_link", false), 
		FormGet("form-get", "macro_type_get", false), 
		FormPost("form-post", "macro_type_post", false), 
		Login("form-login", "macro_type_login", false), 
		HttpAuth("httpauth", "macro_type_httpauth", true), 
		InputChange("inputchange", "macro_type_inputchange", true), 
		Click("click", "macro_type_click", true), 
		Redirect("redirect", "macro_type_redirect", true), 
		TrustCert("trust-cert", "macro_type_trust_cert", true), 
		Extract("extract", "macro_type_extract", true);

		private final String name;
		private final String languageCode;
		private final boolean defaultSamePage;

		private Type(String name, String languageCode, boolean defaultSamePage) {
			this.name = name;
			this.languageCode = languageCode;
			this.defaultSamePage = defaultSamePage;
		}

		public static String nameOf(Type type) {
			return type.name;
		}

		public String getName() {
			return name;
		}
		
		public boolean isDefaultSamePage() {
			return defaultSamePage;
		}
		
		/**
		 * Login counts as a form submission alongside plain GET and POST forms.
		 */
		public boolean isFormSubmit() {
			return this == Type.FormGet || this == Type.FormPost || this == Type.Login;
		}

	}

}

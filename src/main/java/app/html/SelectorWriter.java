package app.html;

/**
 * Composes CSS selector statements.
 */
public class SelectorWriter {
	public final d5.e_2 selector;
	
	public SelectorWriter(d5.e_2 selector) {
		this.selector = selector;
	}
	
	/** CSS string escaping */
	public static String escapeCss(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length() + 10);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= ' ' && ch <= ',') ||
					ch == '.' || ch == '/' ||
					(ch >= ':' && ch <= '@') ||
					(ch >= '[' && ch <= '^') ||
					ch == '`' ||
					(ch >= '{' && ch <= '~')) {
				sb.append("\\");
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append(selector.i());
		for (int i = 0; i < selector.n(); i++) {
			d5.f_2 part = selector.l(i);
			switch (part.a()) {
				case ATTRIBUTE:
					e5.a_2 cond = (e5.a_2) part;
					switch (cond.e()) {
						case "id":
						case "class":
							out.append(cond.e().equals("class") ? '.' : '#');
							out.append(escapeCss(cond.g()));
							break;
						default:
							out.append('[');
							out.append(escapeCss(cond.e()));
							String val = escapeCss(cond.g());
							if (val != null) {
								out.append(cond.d().f());
								char qc = cond.f();
								if (qc != 0) {
									out.append(qc);
								}
								out.append(val);
								if (qc != 0) {
									out.append(qc);
								}
							}
							out.append(']');
							break;
					}
					break;
				case PSEUDO_CLASS:
					e5.d_2 pseudoCondition = (e5.d_2) part;
					out.append(':');
					out.append(escapeCss(pseudoCondition.d().a()));
					break;
				case PSEUDO_FUNCTION:
					e5.g_2 pseudoFunction = (e5.g_2) part;
					out.append(':');
					out.append(escapeCss(pseudoFunction.e().a()));
					out.append('(');
					out.append(escapeCss(pseudoFunction.d()));
					out.append(')');
					break;
			}
		}
		if (selector.j() != null) {
			if (selector.h() != d5.d_2.DESCENDANT) out.append(' ');
			out.append(selector.h().e());
			if (selector.h() != d5.d_2.DESCENDANT) out.append(' ');
		}
		return out.toString();
	}
}

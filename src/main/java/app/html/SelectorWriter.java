/*
 * Writes one parsed jodd CssSelector back as CSS text: the element, then each attribute,
 * pseudo-class and pseudo-function part, then the combinator linking it to the next selector,
 * which itself is not written.
 */
package app.html;

import jodd.csselly.Combinator;
import jodd.csselly.CssSelector;
import jodd.csselly.Selector;
import jodd.csselly.selector.AttributeSelector;
import jodd.csselly.selector.Match;
import jodd.csselly.selector.PseudoClassSelector;
import jodd.csselly.selector.PseudoFunctionSelector;

/**
 * Composes CSS selector statements.
 */
public class SelectorWriter {
	public final CssSelector selector;
	
	public SelectorWriter(CssSelector selector) {
		this.selector = selector;
	}
	
	/** CSS string escaping */
	public static String escapeCss(String value) {
		// Null passes through, which toString uses to spot value-less attribute selectors. A
		// backslash goes before space and each ASCII punctuation mark in the ranges below;
		// letters, digits, hyphen, underscore, control characters and non-ASCII pass unchanged, so
		// "a.b c" becomes a\.b\ c.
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
		out.append(selector.getElement());
		for (int i = 0; i < selector.selectorsCount(); i++) {
			Selector part = selector.getSelector(i);
			switch (part.getType()) {
				case ATTRIBUTE:
					AttributeSelector cond = (AttributeSelector) part;
					switch (cond.getName()) {
						case "id":
						case "class":
							// Shorthand only for id with EQUALS and class with INCLUDES: [id=x] is
							// written #x and [class~=y] as .y.
							if (cond.getValue() != null && cond.getMatch() == (cond.getName().equals("class") ? Match.INCLUDES : Match.EQUALS)) {
								out.append(cond.getName().equals("class") ? '.' : '#');
								out.append(escapeCss(cond.getValue()));
								break;
							}
							// other matches are written as attribute selectors
						default:
							out.append('[');
							out.append(escapeCss(cond.getName()));
							String val = escapeCss(cond.getValue());
							if (val != null) {
								out.append(cond.getMatch().getSign());
								// A quote char of 0 means the value was unquoted, so none is
								// written.
								char qc = cond.getQuoteChar();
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
					PseudoClassSelector pseudoCondition = (PseudoClassSelector) part;
					out.append(':');
					out.append(escapeCss(pseudoCondition.getPseudoClass().getPseudoClassName()));
					break;
				case PSEUDO_FUNCTION:
					PseudoFunctionSelector<?> pseudoFunction = (PseudoFunctionSelector<?>) part;
					out.append(':');
					out.append(escapeCss(pseudoFunction.getPseudoFunction().getPseudoFunctionName()));
					out.append('(');
					// The expression is written as stored, without escaping.
					out.append(pseudoFunction.getExpression());
					out.append(')');
					break;
			}
		}
		if (selector.getNextCssSelector() != null) {
			// The descendant combinator is written by its sign alone; any other sign gets a space
			// on each side.
			if (selector.getCombinator() != Combinator.DESCENDANT) out.append(' ');
			out.append(selector.getCombinator().getSign());
			if (selector.getCombinator() != Combinator.DESCENDANT) out.append(' ');
		}
		return out.toString();
	}
}

/*
 * Wraps a parsed HTML tree and answers queries on it: selections, language, charset, meta content,
 * links, forms, and a plain-text rendering that records link ranges. Construction first wraps bare
 * table rows in a tbody and collapses whitespace in class attributes, so every later CSS query
 * runs on that adjusted tree. A mutable selection, set through setSelection or setSelectionChain,
 * is what render and findLanguage read, and render computes plain text once and then serves
 * cachedText. Text extraction recurses through appendNode into appendText, which share the
 * needsBlankLine and pendingSpace flags to pick separators. selectorPath rebuilds a CSS path to a
 * node so links and forms can identify each match.
 */
package app.html;

import jodd.jerry.Jerry;
import jodd.jerry.JerryNodeFunction;
import jodd.lagarto.dom.Element;
import jodd.lagarto.dom.Node;
import jodd.lagarto.dom.Text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.EscapedSplitter;
import app.net.FilterTemplate;
import app.net.HtmlEditor;
import app.keystore.CryptoUtils;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;
import jodd.util.HtmlDecoder;
import jodd.util.StringUtil;

public class HtmlDocument {

	/**
	 * appendNode sets needsBlankLine both before and after these tags, so their text is split from
	 * neighbouring text by "\r\n\r\n".
	 */
	public static final Set<String> BLOCK_TAGS = new HashSet<>();
	static {
		Collections.addAll(BLOCK_TAGS, 		// surrounded by blank lines
            "div", "li", "p", "form", "pre", "table", "tr", "br", 
            "h1", "h2", "h3", "h4", "h5", "h6");
	}
	/**
	 * appendNode returns at once for these tags, so neither their text nor anything beneath them
	 * reaches the output.
	 */
	public static final Set<String> IGNORED_TAGS = new HashSet<>();
	static {
		Collections.addAll(IGNORED_TAGS, // do not render
			"script", "style");
	}
	/**
	 * Used only to decide whether a class attribute needs rewriting; a plain space is not listed,
	 * so a class made of single spaces is left as it is.
	 */
	public static final char[] WHITESPACE_CHARS = new char[] {'\t', '\n', '\f', '\r'};
	/**
	 * Replaces any whitespace run in a class attribute with one space; for example "a\t\tb"
	 * becomes "a b".
	 */
	public static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
	/**
	 * Allows one optional leading hyphen, then letters or underscores, then letters, digits,
	 * underscores or hyphens; "-foo1" matches, while "1foo" and "--x" do not.
	 */
	public static Pattern IDENTIFIER_PATTERN = Pattern.compile("-?[_a-zA-Z]+[_a-zA-Z0-9-]*");
	/**
	 * format \\[0-9A-Fa-f]{6}
	 */
	public static final Pattern ESCAPE_PATTERN = Pattern.compile("\\\\([0-9A-Fa-f]{6}\\s?)");
	
	/**
	 * Starting point of every query; it is never reassigned after construction.
	 */
	public final Jerry root;
	/**
	 * The nodes render and findLanguage work on; it starts as the whole root.
	 */
	public Jerry selection;
	/**
	 * Filled by the first plain-text render and returned by later plain-text renders without
	 * extracting again.
	 */
	public String cachedText;
	
	//_* control: text layout *_//
	public boolean needsBlankLine;
	/**
	 * Set when appendText receives whitespace-only text, so the next visible text gets one space
	 * unless the output already ends with a space.
	 */
	public boolean pendingSpace;

	/**
	 * The tree is changed before any selector runs, and both changes touch every matching node
	 * under root.
	 */
	public HtmlDocument(Jerry root) {
        this.root = root;
        this.selection = root;
        insertImplicitTbody(root);
        normalizeClasses(root);
    }
    
    /**
     * Parses the markup with Jerry and then runs the same normalization as the other constructor.
     */
    public HtmlDocument(String html) {
    	this(Jerry.jerry(html));
    }
    
    /**
     * The first segment is queried from root, and each later one with find inside the previous
     * result; ["div.a", "p"] therefore ends on p elements below div.a. An empty list leaves the
     * selection unchanged.
     */
    public void chainSelection(List<String> chainSelectorSegs) {
    	boolean firstSegment = true;
    	for (String segment : chainSelectorSegs) {
    		segment = unescapeSelector(segment.trim());
    		Jerry next;
    		if (firstSegment) {
    			firstSegment = false;
    			next = root.$(segment);
    		} else {
    			next = selection.find(segment);
    		}
    		selection = next;
    	}
    }
    
    public void setSelection(String selector) {
    	// A null or blank selector resets the selection to the whole document.
    	selection = selector != null && selector.trim().length() != 0 ?
    		root.$(unescapeSelector(selector)) : root;
    }
    
    /**
     * Commas not escaped by a backslash split the chain, and the parts are nested rather than
     * combined: "div.a, p" selects p inside div.a, unlike a CSS selector group. A null chain
     * resets to root.
     */
    public void setSelectionChain(String chainSelector) {
    	if (chainSelector == null) {
    		selection = root;
    		return;
    	}
    	List<String> segments = new ArrayList<>(1);
    	for (String segment : EscapedSplitter.split(chainSelector, ',', '\\', false)) {
    		segments.add(segment);
    	}
    	chainSelection(segments);
    }
    
    public Jerry getRoot() {
		return root;
	}
    
    /**
     * The style branch serializes the selection on every call without caching and, through
     * extractStyle, also removes an element from the tree. The text branch extracts once and
     * caches.
     */
    public FilterTemplate render(boolean styleNotText) {
    	if (styleNotText) {
    		return new FilterTemplate(extractStyle(selection));
    	} else {
    		FilterTemplate plainText = this.cachedText != null ?
    			new FilterTemplate(cachedText) : null;
    		if (plainText != null) {
    			return plainText;
    		} else if (selection == null) {
    			Logger2.logError(298671298023l, "no selection",
    				new NullPointerException("selection == null"));
    			return new FilterTemplate("");
    		} else {
    			plainText = extractText(selection);
    			this.cachedText = plainText.text;
    			return plainText;
    		}
    	}
    }
    
    public String findLanguage() {
    	// findLang already climbs ancestors, so body and html matter when the selection yields no
    	// language, such as an empty selection. The meta Content-Language value is the last
    	// resort.
    	Jerry selection = this.selection, body = root.$("html body"), html = root.$("html");
    	String language;
    	for (Jerry find : new Jerry[] {selection, body, html}) {
    		if ((language = findLang(find)) != null) {
    			return language;
    		}
    	}
    	return metaContent("Content-Language");
    }
    
    /**
     * Walks up from the selected nodes to the nearest non-blank
     * lang or xml:lang attribute.
     */
    public final String findLang(Jerry selection) {
    	Node[] lastAncestors = selection.get();
    	// Each pass checks one level of nodes, preferring lang over xml:lang on the same node,
    	// then moves to their parents. The loop ends when a level has no parents left.
    	while (lastAncestors != null && lastAncestors.length > 0) {
    		List<Node> ancestors = new ArrayList<>(lastAncestors.length);
    		for (Node mightLang : lastAncestors) {
    			if (mightLang == null) continue;
    			String lang = nonBlankAttr(mightLang, "lang");
    			if (lang != null) {
    				return lang;
    			} else if ((lang = nonBlankAttr(mightLang, "xml:lang")) != null) {
    				return lang;
    			}
    			if (mightLang.getParentNode() != null) {
    				ancestors.add(mightLang.getParentNode());
    			}
    		}
    		lastAncestors = ancestors.toArray(new Node[] {});
    	}
    	return null;
    }
    
    public String findCharset() {
    	// Meta elements are checked in document order. The first one with a charset attribute
    	// wins; otherwise the first Content-Type http-equiv whose content names a charset wins.
    	Jerry heads = root.$("head meta");
    	for (Jerry meta : heads) {
    		String charset = meta.attr("charset");
    		if (charset != null) return charset;
    		String httpEquiv = meta.attr("http-equiv");
    		String content = meta.attr("content");
    		if ("Content-Type".equalsIgnoreCase(httpEquiv) && content != null) {
    			charset = extractCharset(content);
    			if (charset != null) return charset;
    		}
    	}
    	return null;
    }
    
    public static String extractCharset(String contentType) {
    	// Matching ignores case and stops at any character outside the class. For example,
    	// "text/html; Charset=UTF-8" yields "UTF-8".
    	Matcher m = Pattern.compile("charset=([\\-a-zA-Z0-9_.:]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
    	if (m.find()) {
    		String charset = m.group(1);
    		if (charset != null && charset.length() > 0) return charset;
    	}
    	return null;
    }
    
    public static boolean isIdentifier(String s) {
        return IDENTIFIER_PATTERN.matcher(s).matches();
    }
    
    /**
     * Splits on spaces, keeps only parts that pass isIdentifier, escapes each through
     * SelectorWriter.escapeCss and prefixes it with a dot. For " btn primary 2x", the empty first
     * part and "2x" are dropped, leaving two class selectors. Null gives "".
     */
    public static String toClassSelector(String classes) {
    	if (classes == null) return "";
    	StringBuilder sel = new StringBuilder(classes.length());
    	for (String part : classes.split("[ ]+")) {
    		if (isIdentifier(part)) {
    			part = SelectorWriter.escapeCss(part.trim());
    			sel.append(".").append(part);
    		}
    	}
    	return sel.toString();
    }
    
    /**
     * Each backslash followed by six hex digits and an optional space becomes a backslash followed
     * by the literal character; "a\00002Db" becomes "a\-b". After each replacement the search
     * starts again from the beginning. Character.toChars throws IllegalArgumentException for
     * values above 0x10FFFF.
     */
    public static String unescapeSelector(String selector) {
    	if (selector == null) return null;
    	while (true) {
    		Matcher matcher = ESCAPE_PATTERN.matcher(selector);
    		if (matcher.find()) {
    			int codePoint = Integer.parseInt(matcher.group(1).trim(), 16);
    			char[] chars = Character.toChars(codePoint);
    			selector = selector.substring(0, matcher.start()) +
    				"\\" + new String(chars) +
    				selector.substring(matcher.end());
    		} else {
    			return selector;
    		}
    	}
    }
    
    /**
     * Always returns true, so traverse keeps going over every node. The depth argument is not
     * read.
     */
    public static boolean normalizeClassAttr(Node node, int depth) {
    	String classAttr = node.getAttribute("class");
    	if (classAttr == null) return true;
    	else if (!StringUtils.containsAnyChar(classAttr, WHITESPACE_CHARS)) return true;
    	classAttr = WHITESPACE_PATTERN.matcher(classAttr).replaceAll(" ");
    	node.setAttribute("class", classAttr);
    	return true;
    }
    
    public final void normalizeClasses(Jerry root) {
    	// Visits root's nodes and everything below them breadth-first.
    	traverse(root, HtmlDocument::normalizeClassAttr);
    }
    
    public boolean hasMatch(String selector) {
    	Jerry sel = root.$(unescapeSelector(selector));
    	return sel.length() > 0;
    }
    
    public int selectorCount(String selector) {
    	try {
    		// A blank selector counts as one match, the root itself. A null selector returns here,
    		// before the catch could read it.
    		if (selector == null || selector.trim().length() == 0) return 1;
    		else {
    			selector = unescapeSelector(selector);
    			Jerry sel = root.$(selector);
    			return sel.length();
    		}
    	} catch (Exception ex) {
    		// Query failures are rethrown as an Error carrying the selector and the hex of its
    		// bytes in the platform charset, which shows characters that are hard to see.
    		throw new Error("for selector: " + selector + " (" + CryptoUtils.toHexWith(
    			selector.getBytes(), ":", true) + ")", ex);
    	}
    }
    
    /**
     * Builds the path from the node upward, one "tag.class" step per level joined by " > ". It
     * stops at the first ancestor with a non-blank id, written as tag#id, or when a step holds
     * anything but one named node. Example: the third of five li.item children of ul#menu gives
     * "ul#menu > li.item:eq(2)".
     */
    public static String selectorPath(Jerry hrefNode, String baseUrl) {
    	String selector = "";
    	while (true) {
    		if (hrefNode == null || hrefNode.length() != 1 || hrefNode.get(0) == null) {
        		return selector;
        	}
    		Node node = hrefNode.get(0);
    		String tag = node.getNodeName();
    		if (tag == null) return selector;
    		
    		String id = hrefNode.attr("id");
    		if (id != null && id.trim().length() > 0) {
				id = tag + "#" + SelectorWriter.escapeCss(id);
				if (selector.length() > 0) {
    				selector = id + " > " + selector;
        		} else {
        			selector = id;
        		}
        		break;
    		}
    		
    		id = tag + toClassSelector(hrefNode.attr("class"));
    		Node parent = node.getParentNode();
    		if (parent != null) {
    			/* identify position among matches sharing the same parent */
    			Jerry parents = hrefNode.parent();
    			Jerry results = null;
    			try {
    				results = parents.find(id);
    				// If tag plus classes finds nothing under the parent, for instance after
    				// escaping, the bare tag name is used instead.
    				if (results.length() == 0) {
    					id = node.getNodeName();
    					results = parents.find(id);
    				}
    			} catch (RuntimeException ex) {
    				System.err.println("for css: " + id);
    				throw ex;
    			}
    			// find also returns deeper descendants, so only matches whose parent is this
    			// node's parent are counted. position is the count reached before this node, which
    			// makes it a zero-based index among those siblings.
    			int position = -1, count = 0;
    			for (Node child : results.get()) {
    				if (child == node) position = count;
    				if (child.getParentNode().equals(parent)) ++count;
    			}
    			// A node missing from its own parent's results is only logged, and the path is
    			// still built.
    			if (position == -1) {
    				String describe = describeNode(node);
    				NoSuchFieldException ex2 = new NoSuchFieldException(
    					"on " + baseUrl + " among " + count + " siblings of " + results.length() +
    					", searching: " + describe + " with query: " + id +
    					" and pending result: " + selector);
    				Logger2.logError(78278289l, "nodeIndexNF", ex2);
    			}
    			/* disambiguate with :first, :last or :eq */
    			if (count > 1) {
    				if (position == 0) {
    					id += ":first";
    				} else if (position + 1 == count) {
    					id += ":last";
    				} else {
    					id += ":eq(" + position + ")";
    				}
    			}
    		}
    		//_* accumulate *_//
    		if (selector.length() > 0) {
    			selector = id + " > " + selector;
    		} else {
    			selector = id;
    		}
    		hrefNode = hrefNode.parent();
    	}
    	return selector;
    }

    /**
     * Lists the ancestor chain from the top down, as "tag#id" or "tag‘class’" for each named node.
     * A missing class prints as null, as in "html‘null’ body#main div‘box’". If no node has a
     * name, charAt(0) on the empty builder throws, and the exception text is returned instead.
     */
    public static String describeNode(Node node) {
    	try {
    		StringBuilder sb = new StringBuilder();
        	while (node != null) {
        		String tag = node.getNodeName();
        		if (tag != null) {
        			StringBuilder part = new StringBuilder();
        			part.append(' ').append(tag);
        			String id = node.getAttribute("id");
        			if (id != null && id.trim().length() > 0) {
        				part.append('#');
        			} else {
        				part.append("\u2018").append(node.getAttribute("class"));
        				id = "\u2019";
        			}
        			sb.insert(0, part.append(id));
        		}
        		node = node.getParentNode();
        	}
        	return (sb.charAt(0) == ' ') ? sb.substring(1) : sb.toString();
    	} catch (Exception ex) {
    		return ex.toString();
    	}
    }
    
    public String refreshHeader() {
    	return metaContent("refresh");
    }
    
    /**
     * Returns the content of the first head meta whose http-equiv equals the argument ignoring
     * case and that has a content attribute. Both refreshHeader and findLanguage rely on it.
     */
    public String metaContent(String httpEquiv) {
    	Jerry headMetas = root.$("head meta");
    	for (Jerry meta : headMetas) {
    		String h_e = meta.attr("http-equiv");
    		String content = meta.attr("content");
    		if (httpEquiv.equalsIgnoreCase(h_e) && content != null) {
    			return content;
    		}
    	}
    	return null;
    }

    /**
     * Every tr that is a direct child of a table is added to that table's first tbody, which is
     * created and appended when absent. Selectors such as "table > tbody > tr" then also see those
     * rows. Any failure is logged and swallowed, which can leave only some rows moved.
     */
    public void insertImplicitTbody(Jerry root) {
    	// find rows, add them into tbody
    	try {
    		Jerry rows = root.find("table > tr");
    		for (Node rower : rows.get()) {
    			Node table = rower.getParentNode();
    			Node tbody = table.getFirstChildElement("tbody");
    			if (tbody == null) {
    				tbody = new Element(table.getOwnerDocument(), "tbody");
    				table.addChild(tbody);
    			}
    			tbody.addChild(rower);
    		}
    	} catch (Throwable ex) {
    		Logger2.logError(202304101444L, "implicit", ex);
    	}
    }
    
    /**
     * Breadth-first, with 0 passed as the depth for every node. A visitor returning false stops
     * the whole walk, not just the current branch.
     */
    public final void traverse(Jerry root, JerryNodeFunction visitor) {
    	Queue<Node> queue = new ArrayDeque<>(Arrays.asList(root.get()));
    	while (!queue.isEmpty()) {
    		// get next
    		Node node = queue.poll();
    		if (visitor.onNode(node, 0) == false) break;
    		if (node.hasChildNodes()) {
    			queue.addAll(Arrays.asList(node.getChildNodes()));
    		}
    	}
    }
    
	/**
	 * Each match gives its text as the name and its href, or the href of its nearest ancestor that
	 * has one, as with a span inside an anchor. The href is resolved against baseUrl, and the
	 * match's selectorPath identifies it.
	 */
	public List<Link> links(String baseUrl, String aHrefSelector) {
		try {
			Jerry hrefNodes = root.$(unescapeSelector(aHrefSelector));
			List<Link> result = new ArrayList<>(hrefNodes.length());
			for (Jerry hrefNode : hrefNodes) {
				String name = hrefNode.text();
				String href = hrefNode.attr("href");
				if (href == null) {
					Node href2 = null;
					if (hrefNode.size() >= 1) {
						href2 = hrefNode.get(0);
					}
					while (href2 != null) {
						if (href2.getAttribute("href") != null) {
							href = href2.getAttribute("href");
							break;
						}
						href2 = href2.getParentNode();
					}
				}
				href = TextUtils2.resolveUrl(baseUrl, href);
				String selector = selectorPath(hrefNode, baseUrl);
				result.add(new Link(selector, name, href));
			}
			return result;
		} catch (Exception ex) {
			throw new Error("for selector: " + aHrefSelector + " (" + CryptoUtils.toHexWith(
				aHrefSelector.getBytes(), ":", true) + ")", ex);
		}
	}
	
	/**
	 * Collects the forms matched by the selector.
	 * @param mainUrl url of the page that has these forms, used to resolve actions
	 */
	public List<HtmlForm> forms(String mainUrl, String formSelector) {
		formSelector = unescapeSelector(formSelector);
		Jerry formElements = root.$(formSelector);
		List<HtmlForm> result = new ArrayList<>(formElements.length());
		for (Jerry formElement : formElements) {
			String action = formElement.attr("action");
			String actionWithQuery;
			// calculate absolute form
			if ("#".equals(action) || action == null || TextUtils2.isEmpty2(action)) {
				// set to self url
				actionWithQuery = mainUrl;
			} else {
				actionWithQuery = TextUtils2.resolveUrl(mainUrl, action);
			}
			// Any method other than post, ignoring case, becomes "get"; "PUT" becomes "get", while
			// "POST" is kept as written.
			String method = formElement.attr("method");
			if (method == null || !method.equalsIgnoreCase("post")) {
				method = "get";
			}
			// Inside selectorPath, the second argument only appears in the message logged when a
			// node is not found among its siblings.
			String selectorPath = selectorPath(formElement, actionWithQuery);
			HtmlForm form = new HtmlForm(selectorPath, actionWithQuery, method);
			// Fields come from input, button and select elements anywhere inside the form.
			collectFormFields(form, formElement.$("input,button,select"));
			result.add(form);
		}
		return result;
	}
	
	/**
	 * Elements without a name attribute are skipped. A select, or an input whose type is "select",
	 * adds one field per option, using the option's value or else its text, whether or not that
	 * option is selected. Every other element adds one field holding its value attribute, which
	 * may be null.
	 */
	public final void collectFormFields(HtmlForm form, Jerry inputs) {
		for (Jerry inp : inputs) {
			String name = inp.attr("name");
			String value = inp.attr("value");
			String type = inp.attr("type");
			// A missing type gives "button" for a button element, "select" for a select element
			// and "text" otherwise.
			if (type == null) type = "button".equalsIgnoreCase(inp.get(0).getNodeName()) ?
				"button" : "select".equalsIgnoreCase(inp.get(0).getNodeName()) ? "select" : "text";
			if (name == null) {
				continue;
			} else if ("select".equalsIgnoreCase(type)) {
				Jerry options = inp.$("option");
				for (Jerry option : options) {
					String opt = option.attr("value");
					if (opt == null) {
						opt = option.text();
					}
					HtmlForm.FormField ff =
						new HtmlForm.FormField(name, type);
					ff.setValue(opt);
					form.addField(ff);
				}
			} else {
				HtmlForm.FormField ff =
					new HtmlForm.FormField(name, type);
				ff.setValue(value);
				form.addField(ff);
			}
		}
	}
	
	public void addScript(String javascript) {
		// The script becomes the first child of head, and head and html are created when missing.
		// The Text subclass makes the node's text content the raw script exactly as given.
		Node head = headElement(root);
    	Element script = new Element(head.getOwnerDocument(), "script", false, false, false);
    	script.setAttribute("type", "text/javascript");
    	script.addChild(new Text(head.getOwnerDocument(), javascript) {
    		@Override
    		public String getTextContent() {
    			return getNodeValue();
    		}
    	});
    	head.insertChild(script, 0);
	}
	
	public String baseHref(String mainUrl) {
		// Only the first head base element is read. A missing or blank href falls back to mainUrl.
		Node[] base = root.$("head base").get();
		if (base.length > 0) {
			String href = nonBlankAttr(base[0], "href");
			if (href != null) return href;
		}
		return mainUrl;
	}
	
	/**
	 * Returns the trimmed value, or null when the attribute is absent or blank.
	 */
	public final String nonBlankAttr(Node node, String key) {
		String value = node.getAttribute(key);
		if (value == null) return null;
		value = value.trim();
		// avoid form: <div lang/> or <div lang=""/>
		if (value.isEmpty()) value = null;
		return value;
	}
    
    public final FilterTemplate extractText(Jerry root) {
    	StringBuilder text = new StringBuilder(3072);
    	HtmlEditor map = new HtmlEditor();
		
    	// baseHref(null) makes link resolution depend only on a base element; without one, anchor
    	// hrefs are kept as written. Setting needsBlankLine after each node puts a blank line
    	// between top-level nodes.
    	for (Node node : root.get()) {
    		appendNode(text, node, map, baseHref(null));
    		// blank line between elements
	    	needsBlankLine = true;
    	}
    	
    	String textStr = text.toString();
    	int lenBeforeStrip = text.length();
    	
    	// strip leading symbols
    	textStr = StringUtil.trimLeft(textStr);
    	// The map's offsets must match the returned text, so trimmed characters are removed there
    	// too. For "\r\n\r\nHi " the left trim removes (0, 4) and the right trim removes (2, 3). A
    	// blank line left pending from earlier output is removed by the left trim.
    	map.removeRange(0, lenBeforeStrip - textStr.length());
    	// strip trailing symbols
    	lenBeforeStrip = textStr.length();
    	textStr = StringUtil.trimRight(textStr);
    	map.removeRange(textStr.length(), lenBeforeStrip);
    	
    	return new FilterTemplate(textStr, map);
    }

	public final void appendNode(StringBuilder out, Node node, HtmlEditor map, String baseHref) {
		Node.NodeType type = node.getNodeType();
		String tag = node.getNodeName();
		
		// Elements and text nodes are dispatched by tag and type. Apart from ignored tags,
		// noscript and text or CDATA, control falls through to the block-line and child handling
		// below.
		if (IGNORED_TAGS.contains(tag)) {
			// do not print text in <script> or <style>
			return;
		} else if ("img".equals(tag)) {
			// Alt and title are joined by a space inside parentheses; alt "Logo" with title "Home"
			// renders as "(Logo Home)".
			String alt = nonBlankAttr(node, "alt");
			if (alt == null) alt = "";
			String title = nonBlankAttr(node, "title");
			if (title != null) {
				if (alt.length() > 0) {
					alt += " ";
				}
				alt += title;
			}
			if (alt.length() > 0) {
				appendText(out, "(" + HtmlDecoder.decode(alt) + ")");
			}
		} else if ("noscript".equals(tag)) {
			try {
				// The inner HTML is decoded, parsed again and rendered by a nested extractText on
				// this same instance. Its text is appended without appendText separators, its
				// links go into its own map rather than this one, and needsBlankLine is left set
				// afterward.
				String text = node.getInnerHtml();
				text = HtmlDecoder.decode(text);
				text = extractText(Jerry.jerry(text)).text;
				out.append(text);
			} catch (Throwable ex) {
				Logger2.logError(26897901267888L, "noscript", ex);
			}
			return;
		} else if ("input".equals(tag)) {
			String text = node.getAttribute("type");
			// Hidden, radio and checkbox inputs print nothing. A submit button's value is shown in
			// brackets, as "[Send]", and any other input shows its value attribute.
			if ("hidden".equalsIgnoreCase(text)) {
				
			} else if ("radio".equalsIgnoreCase(text)) {
				
			} else if ("checkbox".equalsIgnoreCase(text)) {
				
			} else {
				String value = node.getAttribute("value");
				if ("submit".equalsIgnoreCase(text) && value != null) {
					value = "[" + value + "]";
				}
				appendText(out, value);
			}
		} else if (type == Node.NodeType.TEXT || type == Node.NodeType.CDATA) {
			appendText(out, node.getNodeValue());
			return; // no childs
		}
		
		// blank line before element
		if (BLOCK_TAGS.contains(tag)) {
			needsBlankLine = true;
		}
		
		// render childs
		Node[] childs = node.getChildNodes();
		if (childs != null) {
			// start and end mark the span the children wrote, which becomes the link range for an
			// anchor.
			int start = out.length();
			for (Node child : childs) {
				appendNode(out, child, map, baseHref);
			}
			int end = out.length();
			
			String href = null;
			if ("a".equals(tag)) href = node.getAttribute("href");
			if (href != null) {
				href = href.trim();
				// narrow the link range to non-whitespace
				while (start < end && Character.isWhitespace(out.charAt(start))) {
					++start;
				}
				while (start < end && Character.isWhitespace(out.charAt(end - 1))) {
					--end;
				}
				
				// resolve link
				if (start < end && !StringUtils.containsIgnoreCase(href, "javascript:")) {
					String link = baseHref != null ?
						TextUtils2.resolveUrl(baseHref, href) :
						href;
					map.addLink(start, end, link);
				}
			}
		}
		
		// blank line after element
		if (BLOCK_TAGS.contains(tag)) {
			needsBlankLine = true;
		}
	}
	
	// appends 0 or 2 of \r\n
	public final void appendText(StringBuilder out, String text) {
		// Whitespace-only text only sets pendingSpace. Visible text is preceded by a blank line
		// when one is pending; otherwise it gets a space when a pending space meets no space on
		// either side, or when letters or digits would touch, so "foo" then "bar" gives "foo bar".
		if (text == null) return;
		text = text.replace("&nbsp;", " ");
		if (text.trim().length() > 0) {
			char first = text.charAt(0);
			if (needsBlankLine) {
				// add line break
				out.append("\r\n\r\n");
				needsBlankLine = false;
			} else if ((pendingSpace && !endsWithSpace(out) && !Character.isSpaceChar(first)) ||
				(endsWithAlnum(out) && Character.isLetterOrDigit(first))) {
				out.append(' ');
			}
			
			// collapse leading and trailing whitespace to a single space
			text = text.replaceAll("\\s+$", " ");
			text = text.replaceAll("^\\s+", " ");
			
			out.append(text);
			pendingSpace = false;
		} else {
			pendingSpace = true;
		}
	}

	public final boolean endsWithAlnum(StringBuilder out) {
		// An empty builder counts as ending in a letter, so the very first word gets a leading
		// space, which extractText's left trim removes.
		if (out.length() == 0) {
			return true;
		}
		char last = out.charAt(out.length() - 1);
		return Character.isLetterOrDigit(last);
	}
	
	public final boolean endsWithSpace(StringBuilder out) {
		// An empty builder counts as ending in a space, so a pending space adds nothing at the
		// start. isSpaceChar is false for \r and \n, so output ending in a line break does not
		// count as ending in a space.
		if (out.length() == 0) {
			return true;
		}
		char last = out.charAt(out.length() - 1);
		return Character.isSpaceChar(last);
	}
	
	/**
	 * When there is no head, a new one is inserted as html's first child, creating html if needed,
	 * so callers always get a node.
	 */
	public final Node headElement(Jerry root) {
		Node[] head = root.$("head").get();
		if (head.length == 0) {
			Node html = htmlElement(root);
			head = new Node[] {new Element(html.getOwnerDocument(), "head")};
			html.insertChild(head[0], 0);
		}
		return head[0];
	}
	
	public final Node htmlElement(Jerry root) {
		Node[] html = root.$("html").get();
		if (html.length == 0) {
			// If there is no html element, an empty one is appended to root and queried again.
			root.append("<html></html>");
			html = root.$("html").get();
		}
		return html[0];
	}
	
	/**
	 * Serializes the given elements after removing style#wcc_style203.
	 */
	public final String extractStyle(Jerry root) {
		StringBuilder sb = new StringBuilder(5120);
		// The removal changes the shared tree, so the element is gone for every later query and
		// render as well.
		root.find("style#wcc_style203").remove();
		Node[] styles = root.get();
		for (int i = 0; i < styles.length; i++) {
			Node style = styles[i];
			// Serialized elements are separated by a blank line, and the joined result is trimmed.
			if (i > 0) sb.append("\r\n\r\n");
			sb.append(style.getHtml());
		}
		return sb.toString().trim();
	}
}

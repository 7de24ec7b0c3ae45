// path: the CSS path of an element, built like HtmlDocument.selectorPath on the Java side:
// from the element outwards, joined with " > ", stopping at the first element with an id; each
// step is tag + classes, with :first, :last or :eq(n) when siblings share it.
var wcc_$ = jQuery.noConflict(true);

function wcc_classSelector(classes) {
	var sel = '';
	var parts = (classes || '').split(/[ ]+/);
	for (var i = 0; i < parts.length; i++) {
		if (/^-?[_a-zA-Z]+[_a-zA-Z0-9-]*$/.test(parts[i])) {
			sel += '.' + cssesc(parts[i], {isIdentifier: true});
		}
	}
	return sel;
}

function wcc_cssPath(element) {
	var selector = '';
	var node = element;
	while (node && node.nodeType == 1) {
		var tag = node.nodeName.toLowerCase();
		var id = node.getAttribute('id');
		var step;
		if (id && id.trim().length > 0) {
			step = tag + '#' + cssesc(id, {isIdentifier: true});
			return selector.length > 0 ? step + ' > ' + selector : step;
		}
		step = tag + wcc_classSelector(node.getAttribute('class'));
		var parent = node.parentNode;
		if (parent && parent.nodeType == 1) {
			var matches = wcc_$(parent).children(step);
			if (matches.length == 0) {
				step = tag;
				matches = wcc_$(parent).children(step);
			}
			var position = matches.index(node);
			if (matches.length > 1) {
				if (position == 0) {
					step += ':first';
				} else if (position + 1 == matches.length) {
					step += ':last';
				} else {
					step += ':eq(' + position + ')';
				}
			}
		}
		selector = selector.length > 0 ? step + ' > ' + selector : step;
		node = parent;
	}
	return selector;
}

// antw: the page's side of the conversation with the app. Messages go through the bridge object
// wa203cb when the app has added it, else through prompt(). The app calls retrieveHtmlSource,
// wcc_klicke_element, wcc_change_input, wcc_markiere_element and wcc_203cb; the page reports
// "page-is-ready", "content-modified", "ajax: N" (open requests), "target-not-found: ...",
// "scrollto x y" and "exception-thrown\t...".
function wcc_203cb(message) {
	if (window.wa203cb && window.wa203cb.message) {
		window.wa203cb.message(String(message));
	} else {
		prompt(String(message));
	}
}

function retrieveHtmlSource() {
	wcc_203cb('source8262913567: ' + document.documentElement.outerHTML);
}

function wcc_find(selector) {
	var found = window.wcc_$ ? wcc_$(selector) : document.querySelectorAll(selector);
	return found.length > 0 ? found[0] : null;
}

function wcc_guard(action) {
	try {
		action();
	} catch (e) {
		wcc_203cb('exception-thrown\t' + e);
	}
}

function wcc_fire(element, type) {
	var event = document.createEvent(type.indexOf('mouse') == 0 ? 'MouseEvents' : 'HTMLEvents');
	event.initEvent(type, true, true);
	element.dispatchEvent(event);
}

// data is the click's recorded query as a JSON object text; its phase bits say which of
// mousedown (1), mouseup (2) and click (8) to send. Without a phase the element is clicked.
function wcc_klicke_element(selector, data) {
	wcc_guard(function() {
		var element = wcc_find(selector);
		if (!element) {
			wcc_203cb('target-not-found: ' + selector);
			return;
		}
		var params = data ? JSON.parse(data) : {};
		var phase = params.phase !== undefined ? parseInt(params.phase, 10) : 8;
		if (phase & 1) {
			wcc_fire(element, 'mousedown');
		}
		if (phase & 2) {
			wcc_fire(element, 'mouseup');
		}
		if (phase & 8) {
			element.click();
		}
	});
}

// data is the recorded input as a JSON object text: name, value and type.
function wcc_change_input(selector, name, data) {
	wcc_guard(function() {
		var element = wcc_find(selector);
		if (!element && name) {
			element = document.getElementsByName(name)[0];
		}
		if (!element) {
			wcc_203cb('target-not-found: ' + selector);
			return;
		}
		var params = JSON.parse(data);
		if (element.type == 'checkbox' || element.type == 'radio') {
			element.checked = params.value !== undefined && params.value !== '' && params.value !== 'false';
		} else {
			element.value = params.value !== undefined ? params.value : '';
		}
		wcc_fire(element, 'input');
		wcc_fire(element, 'change');
	});
}

function wcc_markiere_element(selector) {
	wcc_guard(function() {
		var element = wcc_find(selector);
		if (!element) {
			return;
		}
		element.style.outline = '3px solid #ff9800';
		var box = element.getBoundingClientRect();
		wcc_203cb('scrollto ' + (box.left + window.pageXOffset) + ' ' + (box.top + window.pageYOffset));
	});
}

(function() {
	if (window.wcc_antw_loaded) {
		return;
	}
	window.wcc_antw_loaded = true;
	var open = 0;
	var send = XMLHttpRequest.prototype.send;
	XMLHttpRequest.prototype.send = function() {
		open++;
		wcc_203cb('ajax: ' + open);
		this.addEventListener('loadend', function() {
			open--;
			wcc_203cb('ajax: ' + open);
		});
		return send.apply(this, arguments);
	};
	if (window.MutationObserver) {
		var pending = false;
		new MutationObserver(function() {
			if (!pending) {
				pending = true;
				setTimeout(function() {
					pending = false;
					wcc_203cb('content-modified');
				}, 200);
			}
		}).observe(document.documentElement, {childList: true, subtree: true, characterData: true});
	}
	if (document.readyState == 'loading') {
		document.addEventListener('DOMContentLoaded', function() {
			wcc_203cb('page-is-ready');
		});
	} else {
		wcc_203cb('page-is-ready');
	}
})();

// aufnahme: records what the user does on the page as macro lines "type\tcss\ttarget\tdata":
// followed links (data = link text), sent forms (form-get, form-post, form-login when the form has
// a password field; data = the form's fields as a query), changed inputs (target = input name,
// data = name, value and type as a query) and other clicks (data = phase, element id, position,
// size and tag as a query). Focus moving into an iframe sends "iframe-follow\t" + its address.
// Nothing is recorded while wcc_state is other than 'recording' (the selector screen sets it).
// Ends with "script-is-ready".
if (typeof wcc_state == 'undefined') {
	var wcc_state = 'recording';
}

function wcc_field(text) {
	return String(text === undefined || text === null ? '' : text).replace(/[\t\r\n]+/g, ' ');
}

function wcc_query(params) {
	var parts = [];
	for (var i = 0; i < params.length; i++) {
		parts.push(encodeURIComponent(params[i][0]) + '=' + encodeURIComponent(params[i][1]));
	}
	return parts.join('&');
}

function wcc_record(type, element, target, data) {
	if (wcc_state != 'recording') {
		return;
	}
	wcc_203cb(type + '\t' + wcc_field(wcc_cssPath(element)) + '\t' + wcc_field(target) + '\t' + wcc_field(data));
	wcc_203cb('analytics\trecorded\t' + type);
}

function wcc_clearSelection() {
	wcc_$('.wcc_selected').css('outline', '').removeClass('wcc_selected');
}

(function() {
	if (window.wcc_aufnahme_loaded) {
		wcc_203cb('script-is-ready');
		return;
	}
	window.wcc_aufnahme_loaded = true;
	var elementIds = 0;
	var submitter = null;

	document.addEventListener('click', function(event) {
		var element = event.target;
		var link = element.closest ? element.closest('a[href]') : null;
		if (link) {
			if (/^https?:/i.test(link.href)) {
				wcc_record('link', link, link.href, link.textContent.trim());
			}
			return;
		}
		var button = element.closest ? element.closest('button, input[type=submit], input[type=image]') : null;
		if (button && button.form) {
			submitter = button;
			return;
		}
		if (/^(input|select|textarea|option|label)$/i.test(element.nodeName)) {
			return;
		}
		if (!element.wcc_id) {
			element.wcc_id = ++elementIds;
		}
		var box = element.getBoundingClientRect();
		wcc_record('click', element, location.href, wcc_query([['phase', 3], ['id', element.wcc_id],
			['x', Math.round(event.clientX - box.left)], ['y', Math.round(event.clientY - box.top)],
			['tag', element.nodeName.toLowerCase()], ['w', Math.round(box.width)], ['h', Math.round(box.height)]]));
	}, true);

	document.addEventListener('submit', function(event) {
		var form = event.target;
		var params = [];
		var login = false;
		for (var i = 0; i < form.elements.length; i++) {
			var field = form.elements[i];
			if (!field.name || field.disabled) {
				continue;
			}
			var type = (field.type || '').toLowerCase();
			if (type == 'password') {
				login = true;
			}
			if ((type == 'checkbox' || type == 'radio') && !field.checked) {
				continue;
			}
			if (type == 'submit' || type == 'image' || type == 'button' || type == 'reset' || type == 'file') {
				if (field == submitter || field == event.submitter) {
					params.push([field.name, field.value]);
				}
				continue;
			}
			params.push([field.name, field.value]);
		}
		submitter = null;
		var type = login ? 'form-login' : (form.method.toLowerCase() == 'post' ? 'form-post' : 'form-get');
		wcc_record(type, form, form.getAttribute('action') ? form.action : location.href, wcc_query(params));
	}, true);

	document.addEventListener('change', function(event) {
		var field = event.target;
		if (!/^(input|select|textarea)$/i.test(field.nodeName)) {
			return;
		}
		var value = field.type == 'checkbox' || field.type == 'radio' ? (field.checked ? field.value : '') : field.value;
		wcc_record('inputchange', field, field.name, wcc_query([['name', field.name || ''], ['value', value], ['type', field.type || 'text']]));
	}, true);

	window.addEventListener('blur', function() {
		setTimeout(function() {
			var frame = document.activeElement;
			if (wcc_state == 'recording' && frame && frame.nodeName == 'IFRAME' && /^https?:/i.test(frame.src)) {
				wcc_203cb('iframe-follow\t' + frame.src);
			}
		}, 0);
	});
	wcc_203cb('script-is-ready');
})();

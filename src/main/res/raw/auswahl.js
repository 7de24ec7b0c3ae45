// auswahl: picking an element of the page for the selector screen. A tap marks the element and
// sends "css-element-path: " + its CSS path; the bar's buttons send "select-similar-elements" and
// "choose-element-and-finish". The app answers with targetSelection_pickSimilar(selector) (marks
// every match, then "similar-elements-success") and testCssSelector(selector) (marks every match).
// Taps are not passed on to the page, and wcc_state stops the recorder while it runs.
var wcc_state = 'selecting';

function wcc_selectionMessage(message) {
	if (window.wa204cb && window.wa204cb.message) {
		window.wa204cb.message(message);
	} else if (window.wa203cb && window.wa203cb.message) {
		window.wa203cb.message(message);
	} else {
		prompt(message);
	}
}

function wcc_unmark() {
	wcc_$('.wcc_selected').css('outline', '').removeClass('wcc_selected');
}

// Back in the recorder (wcc_state no longer 'selecting') the bar goes too.
function wcc_clearSelection() {
	wcc_unmark();
	if (wcc_state != 'selecting') {
		wcc_$('#wcc_selection_bar').remove();
	}
}

function wcc_markSelection(elements) {
	wcc_unmark();
	wcc_$(elements).not('#wcc_selection_bar, #wcc_selection_bar *')
		.addClass('wcc_selected').css('outline', '3px solid #ff9800');
}

function testCssSelector(selector) {
	try {
		wcc_markSelection(wcc_$(selector));
	} catch (e) {
		wcc_unmark();
	}
}

function targetSelection_pickSimilar(selector) {
	testCssSelector(selector);
	wcc_$('#wcc_selection_title').text('i18n_Similar_Selection');
	wcc_selectionMessage('similar-elements-success');
}

(function() {
	if (wcc_$('#wcc_selection_bar').length > 0) {
		wcc_selectionMessage('selector-script-ready');
		return;
	}
	var bar = wcc_$('<div id="wcc_selection_bar"><span id="wcc_selection_title"></span> ' +
		'<button id="wcc_selection_similar"></button> <button id="wcc_selection_finish"></button></div>');
	bar.css({position: 'fixed', left: 0, right: 0, bottom: 0, zIndex: 2147483647, padding: '6px',
		background: '#fff', color: '#000', borderTop: '1px solid #888', textAlign: 'center'});
	bar.find('#wcc_selection_similar').text('i18n_Generalize_Selection').on('click', function(event) {
		event.stopPropagation();
		wcc_selectionMessage('select-similar-elements');
	});
	bar.find('#wcc_selection_finish').text('i18n_Finish_Selection').on('click', function(event) {
		event.stopPropagation();
		wcc_selectionMessage('choose-element-and-finish');
	});
	wcc_$(document.body).append(bar);
	if (window.wcc_auswahl_loaded) {
		wcc_selectionMessage('selector-script-ready');
		return;
	}
	window.wcc_auswahl_loaded = true;
	document.addEventListener('click', function(event) {
		if (wcc_state != 'selecting' || wcc_$(event.target).closest('#wcc_selection_bar').length > 0) {
			return;
		}
		event.preventDefault();
		event.stopPropagation();
		wcc_$('#wcc_selection_title').text('');
		wcc_unmark();
		var path = wcc_cssPath(event.target);
		wcc_markSelection(event.target);
		wcc_selectionMessage('css-element-path: ' + path);
	}, true);
	wcc_selectionMessage('selector-script-ready');
})();

package me.weltevo.macros;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recording screen hands each line the page script (aufnahme) sends to MacroAction.parseLine
 * and the result to the recorder, and tells it when a new page starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroRecorderTest {

	private final MacroRecorder recorder = new MacroRecorder();

	private void message(String pageUrl, String line) throws ParseException {
		recorder.recordMacro(MacroAction.parseLine(line, pageUrl, true));
	}

	@Test
	public void pageMessagesBecomeTheMacroList() throws ParseException {
		recorder.recordMacro(new MacroAction(MacroAction.Type.Address, "http://shop.test/"));
		recorder.onNewPage("http://shop.test/");
		// a link whose page never changed is dropped when the next action comes
		message("http://shop.test/", "link\tdiv#menu > a:first\tjavascript:void(0)\tMenu");
		message("http://shop.test/", "link\tdiv#main > ul > li:eq(1) > a\thttp://shop.test/account\tMy account");
		recorder.onNewPage("http://shop.test/account");
		message("http://shop.test/account", "inputchange\tform#login > input:first\tuser\tname=user&value=bob&type=text");
		message("http://shop.test/account", "form-login\tform#login\thttp://shop.test/session\tuser=bob&pw=secret&go=ok");
		recorder.onNewPage("http://shop.test/session");
		message("http://shop.test/session", "click\tdiv#main > span.more\thttp://shop.test/session\tphase=3&id=1&x=3&y=4&tag=span");

		List<MacroAction> macros = recorder.buildMacroList();
		List<String> lines = new ArrayList<>();
		for (MacroAction macro : macros) {
			lines.add(macro.getType() + " " + macro.getOriginUrl() + " " + macro.getCss() + " " + macro.getTarget()
					+ " " + macro.getData() + " " + macro.isSamePage());
		}
		List<String> expected = new ArrayList<>();
		expected.add("Address null null http://shop.test/ null false");
		expected.add("Link http://shop.test/ div#main > ul > li:eq(1) > a http://shop.test/account My account false");
		expected.add("InputChange http://shop.test/account form#login > input:first user name=user&value=bob&type=text true");
		expected.add("Login http://shop.test/account form#login http://shop.test/session user=bob&pw=secret&go=ok false");
		expected.add("Click http://shop.test/session div#main > span.more http://shop.test/session phase=3&id=1&x=3&y=4&tag=span true");
		assertEquals(expected, lines);
		assertEquals("A (shop.test) \u2192 L \u2192 F", recorder.describe(new String[] {"A", "L", "G", "P", "F", "H", "I", "C", "R", "T", "E"}));
	}

	@Test
	public void clicksOnOneElementMergeIntoOnePhaseMask() throws ParseException {
		List<MacroAction> macros = new ArrayList<>();
		macros.add(MacroAction.parseLine("click\tbutton#more\thttp://shop.test/\tphase=10&id=2", "http://shop.test/", true));
		macros.add(MacroAction.parseLine("click\tbutton#more\thttp://shop.test/\tphase=0&id=2", "http://shop.test/", true));
		// As the recording screen does before it opens the selector screen.
		MacroAction.removeRedundantClicks(macros);
		MacroAction.mergeClicks(macros);
		assertEquals(1, macros.size());
		// Phase 10 is bit 3 (8), which the page reads as an ajax click, and phase 0 is bit 0.
		assertEquals(9, MacroAction.parseParams(macros.get(0)).phase);
	}
}

/*
 * Keeps macro lists in memory, keyed by alert index, as a MacroRepository. fromJob seeds a store
 * with a single Address action to the job's address, stored under the job's id.
 */
package me.weltevo.macros;

import app.match.MacroRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.weltevo.jobs.Job;

public class MacroStore implements MacroRepository {

	public final Map<Integer, List<MacroAction>> macrosByIndex = new HashMap<>();

	@Override
	public void deleteMacros(int alertIndex) {
		Iterator<Integer> iter = macrosByIndex.keySet().iterator();
		while (iter.hasNext()) {
			int index = iter.next();
			if (index == alertIndex) {
				iter.remove();
			}
		}
	}

	@Override
	public int getMacroCount(int alertIndex) {
		return macrosByIndex.containsKey(alertIndex) ? macrosByIndex.get(alertIndex).size() : 0;
	}

	@Override
	public List<MacroAction> loadMacros(int alertIndex) {
		return macrosByIndex.get(alertIndex);
	}

	@Override
	public boolean saveMacros(int alertIndex, List<MacroAction> macros) {
		// Stores the caller's list as given, replacing any earlier one, and always returns false.
		macrosByIndex.put(alertIndex, macros);
		return false;
	}

	public static MacroStore fromJob(Job job) {
		MacroStore store = new MacroStore();
		MacroAction macro = new MacroAction(MacroAction.Type.Address, job.getAddress());
		store.saveMacros(job.getId(), Collections.singletonList(macro));
		return store;
	}

}

/*
 * Declares storage for lists of MacroAction keyed by an int id; loading can throw the nested
 * MacroException.
 */
package app.match;

import java.util.List;

import me.weltevo.macros.MacroAction;

public interface MacroRepository {
    void deleteMacros(int id);

    int getMacroCount(int id);

    List<MacroAction> loadMacros(int id) throws MacroException;

    boolean saveMacros(int id, List<MacroAction> macros);

    class MacroException extends Exception {}
}

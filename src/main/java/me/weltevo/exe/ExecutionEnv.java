/*
 * Holds a collection of named settings and looks up values from it for the execution environment.
 * Each ParamSetting carries a name, an optional value in overwriteWith and a bit mask of flags;
 * findValue returns the value of the first enabled setting with a matching name, and getCookies
 * and getStartUrl are lookups by fixed names built on it.
 */
package me.weltevo.exe;

import java.io.Serializable;
import java.util.Collection;

public class ExecutionEnv {
    /**
     * Describes a single configurable variable.
     */
    public static class ParamSetting implements Serializable {
        private static final long serialVersionUID = 1_605_677_352L;

        /**
         * Bit values for the flags mask; several can be set at once, and setSecret always sets or
         * clears both this bit and the next together.
         */
        private static final int SECRET = 0x0001;

        private static final int PASSWORD = 0x0002;

        private static final int ENABLED = 0x0004;
        
        /**
         * The name of the variable.
         */
        private final String name;

        /**
         * Transient, so it is not kept when the setting is serialized.
         */
        public transient String displayValue;

        private String overwriteWith;

        private int flags;

        public ParamSetting(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        public String getOverwriteWith() {
            return overwriteWith;
        }

        public boolean hasFlag(int flag) {
            // True when any bit of the given mask is set, so a mask of several flags tests whether
            // at least one of them is set.
            return (flag & flags) != 0;
        }

        public boolean isEnabled() {
            return hasFlag(ENABLED);
        }

        public boolean isSecret() {
            return hasFlag(SECRET);
        }
        
        public boolean hasOverwriteWith() {
            return overwriteWith != null && overwriteWith.length() > 0;
        }

        public void setFlag(int flag, boolean shouldSet) {
            // Example: flags 0x0005 with setFlag(0x0004, false) gives 0x0001; setting a bit that
            // is already set leaves flags unchanged.
            flags = shouldSet ? flags | flag : flags & ~flag;
        }

        public void setEnabled(boolean enable) {
            setFlag(ENABLED, enable);
        }

        public void setDisplayValue(String value) {
            this.displayValue = value;
        }

        public void setOverwriteWith(String overwriteWith) {
            this.overwriteWith = overwriteWith;
        }

        public void setSecret(boolean secret) {
            setFlag(SECRET, secret);
            setFlag(PASSWORD, secret);
        }

        @Override
        public String toString() {
            return "(" + name + "=" + overwriteWith + ")";
        }
    }
    
    //==========================================================================

    public Collection<ParamSetting> paramSettings;

    /**
     * The first enabled setting whose name equals the argument wins, and later duplicates are
     * ignored; a found setting can still yield null when it has no overwriteWith, which callers
     * cannot tell apart from no match.
     */
    public final String findValue(String name) {
        Collection<ParamSetting> udts = paramSettings;
        if (udts == null) return null;
        for (ParamSetting ups: udts)
            if (ups.isEnabled() && name.equals(ups.getName()))
                return ups.getOverwriteWith();
        return null;
    }

    public Collection<ParamSetting> getParamSettings() {
        return paramSettings;
    }

    public String getCookies() {
        String s = findValue("Cookies");
        if (s == null) return null;
        s = s.trim();
        // Blank values and the two placeholder tokens checked here count as no cookies; any other
        // value is returned trimmed.
        if (s.length() == 0 || "%wacookies".equals(s) || "%cookies".equals(s))
            return null;
        return s;
    }
    
    public String getStartUrl() {
        return findValue("Start URL");
    }

    public void setParamSettings(Collection<ParamSetting> paramSettings) {
        this.paramSettings = paramSettings;
    }
}

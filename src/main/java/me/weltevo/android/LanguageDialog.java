/*
 * Shows a single-choice list of languages with the current one checked, and on a pick stores and
 * applies the chosen language through AppSettings, then tells registered listeners the old and new
 * locale. Names and values come from two parallel string arrays matched by index.
 */
package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import app.support.AppSettings;
import app.util.TextUtils2;
import me.weltevo.R;

public class LanguageDialog extends AlertDialog.Builder {
    private Collection<LanguageChangeListener> listeners = new ArrayList<>();
    private Locale locale;

    public LanguageDialog(Context context) {
        super(context);
        setTitle(context.getString(R.string.dlg_select_language));
        // The old locale is captured once here, so every notification from this builder reports it
        // as the old one.
        locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        final String[] names = context.getResources().getStringArray(R.array.pref_language_titles);
        final String[] values = context.getResources().getStringArray(R.array.pref_language_values);
        // A language missing from the values array gives -1, which leaves no item checked.
        setSingleChoiceItems(names, indexOfValue(locale.getLanguage(), values), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against a names array longer than the values array.
                if (which < values.length) {
                    String newLocale = values[which];
                    Locale l = TextUtils2.toLocale(newLocale);
                    AppSettings appSettings = AppSettings.getInstance(context);
                    appSettings.setLanguage(newLocale);
                    appSettings.applyLanguage(context, newLocale);
                    notifyLocaleChanged(locale, l);
                }
            }
        });
    }

    private static int indexOfValue(String value, String... collection) {
        for (int i = 0; i < collection.length; i++) {
            if (collection[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public void addListener(LanguageChangeListener listener) {
        listeners.add(listener);
    }

    private void notifyLocaleChanged(Locale oldLocale, Locale newLocale) {
        // Listeners run in the order added; one added twice is called twice.
        for (LanguageChangeListener lcl : listeners) {
            lcl.onLocaleChanged(oldLocale, newLocale);
        }
    }

    public interface LanguageChangeListener {

        void onLocaleChanged(Locale oldLocale, Locale newLocale);
    }
}

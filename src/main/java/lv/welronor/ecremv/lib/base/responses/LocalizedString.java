/*
 * Stores one text per UI language with an optional fallback; Response keeps one of these for each
 * display field and fills it through addMessage.
 */
package lv.welronor.ecremv.lib.base.responses;

import java.util.HashMap;
import java.util.Map;

import lv.welronor.ecremv.lib.base.UiLanguage;

/**
 * Contains a map from language to message
 */
public class LocalizedString {
    private String defaultValue = null;

    private Map<UiLanguage, String> map = new HashMap<>();

    public LocalizedString() {
    }

    public LocalizedString(String defaultValue) {
        this();

        this.defaultValue = defaultValue;
    }

    void addMessage(UiLanguage language, String message) {
        map.put(language, message);
    }

    /**
     * A language present in the map wins even if its text is empty; otherwise the default applies,
     * and without a default a placeholder naming the language is returned.
     */
    public String getLocalizedString(UiLanguage language) {
        if (map.containsKey(language)) {
            return map.get(language);
        } else {
            return defaultValue != null ? defaultValue : "<empty for language " + language.name() + ">";
        }
    }
}

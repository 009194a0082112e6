/*
 * Lists the interface languages, each with an upper-case name and the lower-case code used to
 * select it, and maps such a code back to its language.
 */
package lv.welronor.ecremv.lib.base;

public enum UiLanguage {
    EN("EN", "en"),
    LV("LV", "lv"),
    LT("LT", "lt"),
    ET("ET", "et"),
    RU("RU", "ru");

    private final String name;
    private final String languageSelectCommandCode;

    UiLanguage(String name, String languageSelectCommandCode) {
        this.name = name;
        this.languageSelectCommandCode = languageSelectCommandCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans values() in declaration order and compares codes case-sensitively, so "LV" or null
     * returns null, not an exception.
     */
    public static UiLanguage valueOfLanguageSelectCommandCode(String languageSelectCommandCode) {
        for (UiLanguage language : UiLanguage.values()) {
            if (language.getLanguageSelectCommandCode().equals(languageSelectCommandCode)) {
                return language;
            }
        }

        return null;
    }

    public String getLanguageSelectCommandCode() {
        return languageSelectCommandCode;
    }
}

/*
 * Request that selects a UI language, with command code 18; its parameter string comes from the
 * chosen UiLanguage.
 */
package lv.welronor.ecremv.lib.base.command.request;

import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class LanguageSelectRequest extends AbstractCommandRequest {

    public static String COMMAND = "18";

    private UiLanguage uiLanguage;

    public LanguageSelectRequest(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    public LanguageSelectRequest setUiLanguage(UiLanguage uiLanguage) {
        this.uiLanguage = uiLanguage;
        return this;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getParameters() {
        // The code comes from UiLanguage, not from this class; with no language set, uiLanguage is
        // null and this call throws NullPointerException, so setUiLanguage must come first.
        return uiLanguage.getLanguageSelectCommandCode();
    }
}

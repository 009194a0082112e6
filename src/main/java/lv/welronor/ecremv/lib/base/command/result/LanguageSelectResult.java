/*
 * Reads a language-select answer made of a two-character response code, where "00" means success.
 * Only on failure does it also collect the two-letter language codes that follow, so
 * supportedLanguages is null after a success.
 */
package lv.welronor.ecremv.lib.base.command.result;

import java.util.List;

import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.responses.LocalizedString;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SimpleCommandResponse;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class LanguageSelectResult extends AbstractCommandResult {
    private String responseCode;
    private String[] supportedLanguages;

    public LanguageSelectResult(InitiateCommandMessage initiateCommandMessage, ResultCommandMessage resultCommandMessage) {
        super(initiateCommandMessage, resultCommandMessage);
    }

    public LanguageSelectResult(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    void parse() {
        String data = getResultCommandMessage().getData();

        // This is set before isSuccess() runs on the next line, which depends on it.
        responseCode = data.substring(0, 2);

        if (!isSuccess()) {
            // Two-letter language codes follow the response code, up to the carriage return
            int languageDeclarationLength = data.indexOf(13) - 2;
            // For example, with data 01LVENRU and a carriage return at index 8, the length is 6,
            // the slice is LVENRU, and the array becomes LV, EN, RU.
            String languagesString = data.substring(2, 2 + languageDeclarationLength);
            List<String> languagesList = Utils.splitEqually(languagesString, 2);

            supportedLanguages = languagesList.toArray(new String[languagesList.size()]);
        }
    }

    @Override
    public boolean isSuccess() {
        return responseCode.equals("00");
    }

    public String[] getSupportedLanguages() {
        return supportedLanguages;
    }

    @Override
    public Response getResponse() {
        return new SimpleCommandResponse(isSuccess(), new LocalizedString(""));
    }
}

/*
 * Language select command that pairs LanguageSelectRequest with LanguageSelectResult, both tied to
 * this command's transaction.
 */
package lv.welronor.ecremv.lib.base.command;

import lv.welronor.ecremv.lib.base.command.request.LanguageSelectRequest;
import lv.welronor.ecremv.lib.base.command.result.LanguageSelectResult;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class LanguageSelectCommand extends AbstractCommand<LanguageSelectRequest, LanguageSelectResult> {

    public LanguageSelectCommand(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    public LanguageSelectRequest getRequest() {

        // A new request is built on every call, so setUiLanguage must be called on the same object
        // that is later used; calling getRequest again yields a request with no language set.
        return new LanguageSelectRequest(getTransaction());
    }

    @Override
    public LanguageSelectResult getResult() {

        return new LanguageSelectResult(getTransaction());
    }
}

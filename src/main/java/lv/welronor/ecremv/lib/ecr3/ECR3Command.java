/*
 * Public command exchange: Command builds a function or initialization transaction, fills its
 * start message from the public fields and runs it through runTransaction. It then copies the
 * final response code and the localized message into ErrorCode and ErrorMessage. TerminalInit,
 * ProgramLoad and LanguageSelect are fixed calls of Command, and LanguageSelect also switches the
 * connection's UI language when the terminal accepts it. Result data from the terminal lands in
 * Data through the fillResponsePropertiesFromMessage override.
 */
package lv.welronor.ecremv.lib.ecr3;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.command.result.LanguageSelectResult;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public abstract class ECR3Command extends AbstractECR3Exchange {
    public String TerminalID;
    public String Password;
    public String MerchantID;
    // Sent in the start message of every command unless changed before the call.
    public String NII = "0003";
    public String ECRReceiptNumber;
    public String InvoiceNumber;
    public String Data;
    public String Params;
    // These fields hide the inherited Connection and OnDialog; the base class reads the connection
    // and the handler only through getConnection and getOnDialog, which return these.
    public ECR3Connection Connection;
    public ECR3DialogEvent OnDialog;

    protected AbstractCommandTransaction transaction;

    @Override
    protected ECR3Connection getConnection() {
        return Connection;
    }

    @Override
    protected ECR3DialogEvent getOnDialog() {
        return OnDialog;
    }

    // "FUN" selects a function transaction, and any other commandType an initialization
    // transaction; a null commandType throws NullPointerException. After the run the error fields
    // are read again from the transaction response and localized with the connection's UI
    // language, so they hold the final response whichever path set them.
    public void Command(String commandType, String command, String params) throws ECR3TransactionException {
        status = Status.NEW;
        EcrConnection ecrConnection = EcrConnection.getForWrapper(getConnection());

        AbstractTransaction.EventListener eventListener =
                super.getDefaultTransactionEventListener();

        if (commandType.equals("FUN")) {
            transaction = ecrConnection.getNewFunctionTransaction(eventListener);
        } else {
            transaction = ecrConnection.getNewInitializationTransaction(eventListener);
        }

        Params = params;

        transaction
                .getStartMessage()
                .setTerminalId(TerminalID)
                .setNii(NII)
                .setPassword(Password)
                .setCommand(command)
                .setParameters(params)
                .setEcrReceiptNumber(ECRReceiptNumber)
                .setMerchantId(MerchantID)
                .setInvoiceNumber(InvoiceNumber);

        runTransaction(transaction);

        Response response = transaction.getResponse();
        setErrorCode(response.getEcrErrorCode());

        String errorMessage = response.getMessage()
                .getLocalizedString(ecrConnection.getUiLanguage());
        setErrorMessage(errorMessage);
    }

    @Override
    protected void fillResponsePropertiesFromMessage(ResultCommandMessage resultCommandMessage) {
        Data = resultCommandMessage.getData();
    }

    public void TerminalInit() throws ECR3TransactionException {
        Command("INI",null,null);
    }

    public void ProgramLoad() throws ECR3TransactionException {
        Command("INI", "PG", null);
    }

    public void LanguageSelect(String uiLanguage) throws ECR3TransactionException {
        // An all upper-case argument is treated as a UiLanguage constant name and turned into its
        // command code, and any other value is sent as the code itself; valueOf throws
        // IllegalArgumentException for an unknown name.
        if (uiLanguage.toUpperCase().equals(uiLanguage)) {
            uiLanguage = UiLanguage.valueOf(uiLanguage).getLanguageSelectCommandCode();
        }
        Command("FUN", "18", uiLanguage);
        // Only a P000 result goes on to parse the language-select result; otherwise the error
        // fields set by Command stay as they are.
        if (!getErrorCode().equals("P000")) {
            return;
        }

        LanguageSelectResult languageSelectResult =
                new LanguageSelectResult(
                        this.transaction.getStartMessage(),
                        (ResultCommandMessage) this.transaction.getResultMessage());

        Response response = languageSelectResult.getResponse();
        UiLanguage language = UiLanguage.valueOfLanguageSelectCommandCode(uiLanguage);

        setErrorCode(response.getEcrErrorCode());
        // The message is localized in the requested language, not in the connection's current one.
        setErrorMessage(response.getMessage().getLocalizedString(language));
        // On success both the public UiLanguage name and the underlying EcrConnection language are
        // switched, so later messages use the new language.
        if (languageSelectResult.isSuccess()) {
            getConnection().UiLanguage = language.getName();
            EcrConnection.getForWrapper(getConnection())
                    .setUiLanguage(language);
        }
    }

    // These accessors bind the base class's abstract getters and setters to the inherited public
    // fields.
    @Override
    protected String getErrorCode() {
        return ErrorCode;
    }

    @Override
    protected void setErrorCode(String value) {
        this.ErrorCode = value;
    }

    @Override
    protected String getErrorMessage() {
        return ErrorMessage;
    }

    @Override
    protected void setErrorMessage(String value) {
        ErrorMessage = value;
    }

    @Override
    protected String getReceiptMerchant() {
        return ReceiptMerchant;
    }

    @Override
    protected void setReceiptMerchant(String value) {
        ReceiptMerchant = value;
    }

    @Override
    protected String getReceiptCardHolder() {
        return ReceiptCardHolder;
    }

    @Override
    protected void setReceiptCardHolder(String value) {
        ReceiptCardHolder = value;
    }
}

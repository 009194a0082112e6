/*
 * Plain data holder for one dialog: a template id, seven text lines, indication and currency
 * fields, input limits and flags, the entered data and a PromptSelection code.
 */
package lv.welronor.ecremv.lib.ecr3;

public class ECR3DialogEventArgs {

    /**
     * The numbering does not follow declaration order: enter 1, escape 2, timeout 3, shortcut 4,
     * first button 5, second button 6. These fields are static but not final, so any code can
     * reassign them.
     */
    public static int PROMPT_SELECTION_1ST_BUTTON = 5;
    public static int PROMPT_SELECTION_2ND_BUTTON = 6;
    public static int PROMPT_SELECTION_ENTER_PRESSED = 1;
    public static int PROMPT_SELECTION_ESC_PRESSED = 2;
    public static int PROMPT_SELECTION_SHORTCUT_ENTERED = 4;
    public static int PROMPT_SELECTION_TIMEOUT = 3;

    public String DialogTemplateID;

    public String TextLine1;
    public String TextLine2;
    public String TextLine3;
    public String TextLine4;
    public String TextLine5;
    public String TextLine6;
    public String TextLine7;

    public String DecimalPointPosition;
    public String CurrencyAlfa;
    public String IndicationTextID;
    public String IndicationTextMessage;

    public String DisplayData;
    public String EnteredData;
    public int MinInputLength;
    public int MaxInputLength;
    public boolean AllowDigitsOnly;
    public boolean AllowAnySymbols;
    public boolean AllowBlankEntry;
    public boolean MaskedInputEnabled;
    public boolean ExtendedFormatEnabled;

    public int PromptSelection; // one of the PROMPT_SELECTION_* values


}

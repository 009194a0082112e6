/*
 * Turns dialog events from an ECR3Connection into Android dialogs and passes the user's answer
 * back by writing fields of the event's arguments. makeDefaultOnDialogHandler returns a listener
 * that either shows a plain indication message or, for a dialog template, picks one of five show
 * methods from the runtime type of the parsed layout, after moving onto the UI thread in both
 * cases. Every show method reuses one lazily created Dialog, replaces its content view, converts
 * text with the connection's UI language and wires buttons that set PromptSelection and
 * EnteredData. Once dismissDialog has run, the dismissed flag turns every later show into a hide.
 */
package lv.welronor.ecremv.lib.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.events.StringConverter;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.ChooseFromOptionListDialogLayout;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.ChooseFromTwoOptionsDialogLayout;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.DialogHelper;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.EnterPercentsDialogLayout;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.EnterStringDialogLayout;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.EnterSumDialogLayout;
import lv.welronor.ecremv.lib.base.messages.received.helpers.indication.IndicationHelper;
import lv.welronor.ecremv.lib.ecr3.ECR3DialogEvent;
import lv.welronor.ecremv.lib.ecr3.ECR3DialogEventArgs;

import org.apache.commons.lang3.math.NumberUtils;

class DialogHandler {

    private ECR3Connection connection;
    private Context context;
    /**
     * The only dialog, shared by every show method; getDialog creates it on demand and only
     * dismissDialog sets it back to null.
     */
    private Dialog dialog = null;
    private static final String TAG = "DialogHandler";
    /**
     * Set by dismissDialog and never cleared, so from then on showDialog always hides instead of
     * showing.
     */
    private boolean dismissed = false;

    public DialogHandler(ECR3Connection connection, Context context) {
        this.connection = connection;
        this.context = context;
    }

    public ECR3DialogEvent makeDefaultOnDialogHandler() {
        return new ECR3DialogEvent() {
            @Override
            public void OnDialog(Object sender, final ECR3DialogEventArgs eventArgs) {

                // An indication takes priority: when IndicationTextID is set, the template fields
                // are ignored.
                if (eventArgs.IndicationTextID != null) {
                    final IndicationHelper indicationHelper = new IndicationHelper(eventArgs.IndicationTextID, eventArgs.IndicationTextMessage);

                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {

                            String message = indicationHelper.getTextMessage(UiLanguage.valueOf(connection.UiLanguage));

                            getDialog();
                            // The indication is not cancelable and has no button, so it stays
                            // until another event replaces its content or hideDialog or
                            // dismissDialog runs.
                            dialog.setContentView(R.layout.indication);
                            dialog.setCancelable(false);

                            TextView text = dialog.findViewById(R.id.indicationText);
                            text.setText(message);

                            showDialog();
                        }
                    });

                } else if (eventArgs.DialogTemplateID != null) {

                    final String dialogTemplateId = eventArgs.DialogTemplateID;
                    final DialogHelper dh = new DialogHelper(dialogTemplateId, eventArgs.DisplayData);

                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {

                            // The layout's runtime type picks the show method; a layout of any
                            // other type shows nothing and leaves eventArgs unchanged.
                            Object layout = dh.getLayout();

                            if(layout instanceof ChooseFromTwoOptionsDialogLayout) {
                                showTwoOptionsDialog(dh, eventArgs);
                            } else if(layout instanceof EnterPercentsDialogLayout) {
                                showEnterPercentsDialogLayout(dh, eventArgs);
                            } else if(layout instanceof EnterSumDialogLayout) {
                                showEnterSumDialogLayout(dh, eventArgs);
                            } else if(layout instanceof EnterStringDialogLayout) {
                                showEnterStringDialogLayout(dh, eventArgs);
                            } else if(layout instanceof ChooseFromOptionListDialogLayout) {
                                showChooseFromOptionListDialog(dh, eventArgs);
                            }
                        }
                    });

                }
            }
        };
    }

    private void showTwoOptionsDialog(DialogHelper dh, final ECR3DialogEventArgs eventArgs) {
        ChooseFromTwoOptionsDialogLayout layout = (ChooseFromTwoOptionsDialogLayout) dh.getLayout();

        getDialog();
        dialog.setContentView(R.layout.two_options);
        dialog.setCancelable(false);

        UiLanguage lang = UiLanguage.valueOf(connection.UiLanguage);

        // The dialog was created without a title bar, so the header is also written into
        // dialogHeaderText to make it visible.
        dialog.setTitle(StringConverter.convertToUtf8(lang, layout.getHeader()));

        TextView dialogHeaderText = dialog.findViewById(R.id.dialogHeaderText);
        dialogHeaderText.setText(StringConverter.convertToUtf8(lang, layout.getHeader()));

        TextView messageText = (TextView) dialog.findViewById(R.id.messageText);

        // The four lines are always joined with newlines, even when some are empty; for example A,
        // B, empty, empty gives "A\nB\n\n" and leaves blank lines in the body.
        String dialogBody = layout.getLine1() + "\n" + layout.getLine2() + "\n" + layout.getLine3() + "\n" + layout.getLine4();
        String dialogBodyUtf8 = StringConverter.convertToUtf8(lang, dialogBody);
        messageText.setText(dialogBodyUtf8);

        Button button1 = (Button) dialog.findViewById(R.id.button1);

        String button1Label = StringConverter.convertToUtf8(lang, layout.getButton1Label());
        button1.setText(button1Label);

        button1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A two-option answer carries no text: EnteredData is cleared, only
                // PromptSelection tells which button was pressed, and the dialog then hides.
                eventArgs.EnteredData = null;
                eventArgs.PromptSelection = ECR3DialogEventArgs.PROMPT_SELECTION_1ST_BUTTON;
                hideDialog();
            }
        });

        Button button2 = (Button) dialog.findViewById(R.id.button2);
        String button2Label = StringConverter.convertToUtf8(lang, layout.getButton2Label());
        button2.setText(button2Label);

        button2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                eventArgs.EnteredData = null;
                eventArgs.PromptSelection = ECR3DialogEventArgs.PROMPT_SELECTION_2ND_BUTTON;
                hideDialog();
            }
        });
        showDialog();
    }

    private void showChooseFromOptionListDialog(DialogHelper dh, final ECR3DialogEventArgs eventArgs) {
        ChooseFromOptionListDialogLayout layout = (ChooseFromOptionListDialogLayout) dh.getLayout();

        getDialog();
        dialog.setContentView(R.layout.many_options);
        dialog.setCancelable(false);

        UiLanguage lang = UiLanguage.valueOf(connection.UiLanguage);

        TextView dialogHeaderText = (TextView) dialog.findViewById(R.id.dialogHeaderText);
        dialogHeaderText.setText(StringConverter.convertToUtf8(lang, layout.getHeader()));

        // Options map to the fixed ids 1 to 5 in order, so the third line answers "3" whatever its
        // text says.
        processOptionButton(StringConverter.convertToUtf8(lang, layout.getLine1()), R.id.button1, "1", eventArgs);
        processOptionButton(StringConverter.convertToUtf8(lang, layout.getLine2()), R.id.button2, "2", eventArgs);
        processOptionButton(StringConverter.convertToUtf8(lang, layout.getLine3()), R.id.button3, "3", eventArgs);
        processOptionButton(StringConverter.convertToUtf8(lang, layout.getLine4()), R.id.button4, "4", eventArgs);
        processOptionButton(StringConverter.convertToUtf8(lang, layout.getLine5()), R.id.button5, "5", eventArgs);
        showDialog();
    }


    /**
     * An empty option text hides its button, yet the button still gets a listener. Pressing a
     * button stores its id as EnteredData with PROMPT_SELECTION_SHORTCUT_ENTERED and hides the
     * dialog. buttonText must not be null, because equals is called on it.
     */
    private void processOptionButton(String buttonText, int buttonId, final String sendButtonId, final ECR3DialogEventArgs eventArgs) {
        Button button = (Button) dialog.findViewById(buttonId);
        if (buttonText.equals(""))
            button.setVisibility(Button.GONE);
        else
            button.setText(buttonText);

        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                eventArgs.EnteredData = sendButtonId;
                eventArgs.PromptSelection = ECR3DialogEventArgs.PROMPT_SELECTION_SHORTCUT_ENTERED;
                hideDialog();
            }
        });
    }

    private void showEnterStringDialogLayout(DialogHelper dh, final ECR3DialogEventArgs eventArgs) {
        EnterStringDialogLayout layout = (EnterStringDialogLayout) dh.getLayout();
        getDialog();
        dialog.setContentView(R.layout.dialog_string);
        dialog.setCancelable(false);

        UiLanguage lang = UiLanguage.valueOf(connection.UiLanguage);

        fillEnterDialog(
                StringConverter.convertToUtf8(lang, layout.getHeader()),
                layout.getLine1().isEmpty() ? "" : StringConverter.convertToUtf8(lang, layout.getLine1()),
                layout.getLine2().isEmpty() ? "" : StringConverter.convertToUtf8(lang, layout.getLine2()),
                "",
                eventArgs
        );
        showDialog();
    }

    /**
     * Same as string entry but with its own layout, and the input is prefilled with the layout's
     * default value.
     */
    private void showEnterSumDialogLayout(DialogHelper dh, final ECR3DialogEventArgs eventArgs) {
        EnterSumDialogLayout layout = (EnterSumDialogLayout) dh.getLayout();
        getDialog();
        dialog.setContentView(R.layout.dialog_sum);
        dialog.setCancelable(false);

        UiLanguage lang = UiLanguage.valueOf(connection.UiLanguage);

        fillEnterDialog(
                StringConverter.convertToUtf8(lang, layout.getHeader()),
                layout.getLine1().isEmpty() ? "" : StringConverter.convertToUtf8(lang, layout.getLine1()),
                layout.getLine2().isEmpty() ? "" : StringConverter.convertToUtf8(lang, layout.getLine2()),
                layout.getDefaultValue(),
                eventArgs
        );
        showDialog();
    }

    /**
     * Same as sum entry, using the percent layout and its default value.
     */
    private void showEnterPercentsDialogLayout(DialogHelper dh, final ECR3DialogEventArgs eventArgs) {
        EnterPercentsDialogLayout layout = (EnterPercentsDialogLayout) dh.getLayout();
        getDialog();
        dialog.setContentView(R.layout.dialog_percents);
        dialog.setCancelable(false);

        UiLanguage lang = UiLanguage.valueOf(connection.UiLanguage);

        fillEnterDialog(
                StringConverter.convertToUtf8(lang, layout.getHeader()),
                layout.getLine1().isEmpty() ? "" : StringConverter.convertToUtf8(lang, layout.getLine1()),
                layout.getLine2().isEmpty() ? "" : StringConverter.convertToUtf8(lang, layout.getLine2()),
                layout.getDefaultValue(),
                eventArgs
        );
        showDialog();
    }

    /**
     * Every layout passed in must contain dialogHeaderText, dialogText, dialogText2, valueInput
     * and the cancel, clear and enter buttons, because each is looked up and used without a null
     * check.
     */
    private void fillEnterDialog(String header, String line1, String line2, String defaultValue, final ECR3DialogEventArgs eventArgs) {
        TextView dialogHeaderText = (TextView) dialog.findViewById(R.id.dialogHeaderText);
        // Each text view starts hidden and is shown only for non-null, non-empty text, so blank
        // lines take no space.
        dialogHeaderText.setVisibility(TextView.GONE);
        if (header != null && !header.isEmpty()) {
            dialogHeaderText.setVisibility(TextView.VISIBLE);
            dialogHeaderText.setText(header);
        }

        TextView dialogText = (TextView) dialog.findViewById(R.id.dialogText);
        dialogText.setVisibility(TextView.GONE);
        if (line1 != null && !line1.isEmpty()) {
            dialogText.setVisibility(TextView.VISIBLE);
            dialogText.setText(line1);
        }

        TextView dialogText2 = (TextView) dialog.findViewById(R.id.dialogText2);
        dialogText2.setVisibility(TextView.GONE);
        if (line2 != null && !line2.isEmpty()) {
            dialogText2.setVisibility(TextView.VISIBLE);
            dialogText2.setText(line2);
        }

        final EditText valueInput = (EditText) dialog.findViewById(R.id.valueInput);
        // AllowDigitsOnly sets the number input type here and is checked again on enter, together
        // with NumberUtils.isParsable.
        if (eventArgs.AllowDigitsOnly) {
            valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // A MaxInputLength of 0 means no limit; otherwise the length filter stops the text growing
        // past it, so with 6 a seventh character is dropped.
        if (eventArgs.MaxInputLength != 0) {
            valueInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(eventArgs.MaxInputLength)});
        }

        final Button cancelButton = (Button) dialog.findViewById(R.id.dialogCancelButton);
        final Button clearButton = (Button) dialog.findViewById(R.id.dialogClearButton);
        final Button enterButton = (Button) dialog.findViewById(R.id.dialogEnterButton);

        // With a minimum, the enter button is enabled only while the text is at least that long;
        // with MinInputLength 4, "123" disables it and "1234" enables it. The watcher is added
        // before setText below, so the default value already sets its starting state.
        if (eventArgs.MinInputLength != 0) {
            valueInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    int length = valueInput.getText().length();
                    if (length < eventArgs.MinInputLength) {
                        enterButton.setEnabled(false);
                    } else {
                        enterButton.setEnabled(true);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        valueInput.setText(defaultValue);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel records PROMPT_SELECTION_ESC_PRESSED and hides the dialog, leaving
                // EnteredData untouched.
                eventArgs.PromptSelection = ECR3DialogEventArgs.PROMPT_SELECTION_ESC_PRESSED;
                hideDialog();
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear restores the default value rather than emptying the field, and this also
                // reruns the length watcher.
                valueInput.setText(defaultValue);
            }
        });

        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v){

                // Enter writes the value and PROMPT_SELECTION_ENTER_PRESSED only when the checks
                // below pass, then disables all three buttons so no second answer can be recorded;
                // unlike cancel, it does not hide the dialog. A rejected value changes nothing and
                // leaves the buttons active.
                String value = valueInput.getText().toString();

                // Empty text is accepted, as an empty string, only when AllowBlankEntry is set.
                if (value.equals("")) {
                    if (eventArgs.AllowBlankEntry) {
                        eventArgs.EnteredData = value;
                        eventArgs.PromptSelection = ECR3DialogEventArgs.PROMPT_SELECTION_ENTER_PRESSED;
                        enterButton.setEnabled(false);
                        cancelButton.setEnabled(false);
                        clearButton.setEnabled(false);
                    }
                } else {
                    // With AllowAnySymbols only the length bounds apply, with 0 meaning no bound;
                    // with MinInputLength 3 and MaxInputLength 8, "ab" is rejected and "abcd" is
                    // accepted.
                    if (eventArgs.AllowAnySymbols) {
                        if (
                                (eventArgs.MaxInputLength == 0 || value.length() <= eventArgs.MaxInputLength) &&
                                        (eventArgs.MinInputLength == 0 || value.length() >= eventArgs.MinInputLength)
                        ) {
                            eventArgs.EnteredData = value;
                            eventArgs.PromptSelection = ECR3DialogEventArgs.PROMPT_SELECTION_ENTER_PRESSED;
                            enterButton.setEnabled(false);
                            cancelButton.setEnabled(false);
                            clearButton.setEnabled(false);
                        }
                    } else {
                        // Without AllowAnySymbols, a non-empty value is accepted only when
                        // AllowDigitsOnly is set and NumberUtils.isParsable accepts it, so "12.5"
                        // passes and "12a" does not.
                        if (
                                eventArgs.AllowDigitsOnly &&
                                        NumberUtils.isParsable(value)
                        ) {
                            eventArgs.EnteredData = value;
                            eventArgs.PromptSelection = ECR3DialogEventArgs.PROMPT_SELECTION_ENTER_PRESSED;
                            enterButton.setEnabled(false);
                            cancelButton.setEnabled(false);
                            clearButton.setEnabled(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates the dialog only when none exists, so the no-title feature is requested once and
     * before any setContentView call, which Android requires.
     */
    private void getDialog() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * After dismissDialog this hides instead. Otherwise the window is set to full width after
     * show, with its height following the content.
     */
    private void showDialog() {
        if (!dismissed) {
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        } else {
            hideDialog();
        }
    }

    /**
     * Dismisses for good: the flag blocks every later show, and the dialog is dropped, so a new
     * event builds a fresh one that showDialog then only hides.
     */
    public void dismissDialog() {
        dismissed = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Hiding keeps the dialog object so the next event can reuse it, and nothing happens if no
     * dialog exists yet.
     */
    public void hideDialog() {
        if (dialog != null) {
            dialog.hide();
        }
    }
}

/*
 * Full-screen text entry dialog for a Sticker's text, with a live character counter and cancel,
 * confirm and clear buttons. Callers set hint and typeface and call setInitialText before the
 * dialog is first shown, because onCreate reads them once. Confirm hands the typed text to the
 * listener, either through TextInputCallback or by writing into an EditableSticker, and sets
 * confirmed so callers can tell confirm from cancel after dismissal. The soft keyboard is opened
 * when the dialog is built and hidden before either closing button dismisses it.
 */
package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.videoapp.kuaidou.R;

public final class InputDialog extends Dialog {
    private Context context;
    private EditText inputField;
    private TextView counterView;
    public String hint;

    /**
     * Set to true only by the confirm button; other ways of closing leave it unchanged.
     */
    public boolean confirmed;
    private String text;
    private Sticker listener;
    public Typeface typeface;


    public InputDialog(Context context, Sticker sticker) {
        super(context, R.style.mo);
        this.context = context;
        this.listener = sticker;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.ar);
        getWindow().setBackgroundDrawable(new ColorDrawable(-1342177280));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.counterView = (TextView) findViewById(R.id.i3);
        this.inputField = (EditText) findViewById(R.id.bg);
        // An empty or null hint falls back to the default string resource.
        if (TextUtils.isEmpty(this.hint)) {
            this.hint = context.getString(R.string.bn);
        }
        this.inputField.setHint(this.hint);
        // Shows the text from setInitialText and refreshes the counter by hand, since the watcher
        // below is not attached yet.
        this.inputField.setText(this.text);
        updateCounter();
        this.inputField.requestFocus();
        if (this.typeface != null) {
            this.inputField.setTypeface(this.typeface);
        }
        this.inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                InputDialog.this.updateCounter();
            }
        });
        findViewById(R.id.ag).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InputDialog.this.hideKeyboard();
                InputDialog.this.dismiss();
            }
        });
        findViewById(R.id.ai).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InputDialog.this.hideKeyboard();
                String newText = InputDialog.this.inputField.getText().toString();
                // A TextInputCallback listener receives the text, and the dialog also keeps it in
                // text. For an EditableSticker the text is written straight into the sticker, and
                // textChanged records whether it differs from originalText; e.g. "Hi" against "Hi"
                // gives false. Other listener types get nothing, but confirmed is still set.
                if (InputDialog.this.listener instanceof TextInputCallback) {
                    ((TextInputCallback) InputDialog.this.listener).onTextConfirmed(InputDialog.this.text = newText);
                } else if (InputDialog.this.listener instanceof EditableSticker) {
                    EditableSticker editableSticker = (EditableSticker) InputDialog.this.listener;
                    boolean changed = !editableSticker.originalText.equals(newText);
                    InputDialog.this.text = newText;
                    editableSticker.text = newText;
                    editableSticker.textChanged = changed;
                }
                InputDialog.this.confirmed = true;
                InputDialog.this.dismiss();
            }
        });
        findViewById(R.id.cw).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InputDialog.this.inputField.setText("");
                InputDialog.this.updateCounter();
            }
        });
        // Opens the soft keyboard at once so the focused field can be typed into without a tap.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(2, 0);
        }
    }

    public final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // getCurrentFocus supplies the window token, so this expects a focused view in the
            // dialog, normally the input field.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public final void setInitialText(String text) {
        this.text = text;
        if (this.text == null) {
            this.text = "";
        }
    }

    private void updateCounter() {
        // Counts the characters currently in the field; e.g. 12 characters display as "12/50".
        this.counterView.setText(this.inputField.getText().length() + "/50");
    }
}

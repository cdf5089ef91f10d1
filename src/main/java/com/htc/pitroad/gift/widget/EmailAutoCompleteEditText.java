package com.htc.pitroad.gift.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;

/**
 * Text field for the email address a gift code is sent to.
 */
public class EmailAutoCompleteEditText extends AutoCompleteTextView {

    public EmailAutoCompleteEditText(Context context) {
        super(context);
    }

    public EmailAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailAutoCompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True when the trimmed text is a whole email address; an empty field is not valid.
     */
    public boolean isEmailValid() {
        CharSequence text = getText();
        if (text == null) {
            return false;
        }
        String email = text.toString().trim();
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

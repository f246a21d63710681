/*
 * Enables a group of action views only while every watched text view holds non-blank text. Each
 * text change makes onTextChanged scan the whole list and then enable or disable every button,
 * changing its background and text colours. When a list of input layouts is given, a blank field
 * clears the error on the layout at the same index.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorbevan.alcarerapp.R;

import java.util.ArrayList;

public class TextChangeHandler implements TextWatcher {

    private ArrayList<TextView> lstTextViews;
    private ArrayList<View> lstButton;
    /**
     * Optional; when given, it must line up with lstTextViews index by index, because a blank
     * field at index j clears the error on get(j).
     */
    private ArrayList<TextInputLayout> lstTextInputLayout = null;
    private Context context;

    public TextChangeHandler(ArrayList<TextView> lstTextViews, ArrayList<View> lstButton, Context context, ArrayList<TextInputLayout> lstTextInputLayout) {
        this.lstTextViews = lstTextViews;
        this.lstButton = lstButton;
        this.lstTextInputLayout = lstTextInputLayout;
        this.context = context;
    }

   @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        boolean allFilled = true;
        // An empty lstTextViews leaves allFilled true, so every button gets enabled.
        for (int j = 0; j < lstTextViews.size(); j++) {

            // Text is trimmed first, so a field holding only spaces counts as blank. The loop does
            // not stop at the first blank field, so the error on each blank field is cleared.
            if (TextUtils.isEmpty(lstTextViews.get(j).getText().toString().trim())) {
                allFilled = false;
                if (lstTextInputLayout != null) lstTextInputLayout.get(j).setError(null);
            }
        }

        for (View button : lstButton) {
            if (allFilled) {
                enableButton(button);
            } else {
                disableButton(button);
            }
        }
    }

    private void disableButton(View button) {
        button.setEnabled(false);
        button.setBackgroundColor(context.getResources().getColor(R.color.button_disable_bg_color));
        // Button is a subclass of TextView, so a Button passes this check and the next one, and
        // its text colour is set twice to the same value.
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(context.getResources().getColor(R.color.button_disable_font_color));
        }
        if (button instanceof Button) {
            ((Button) button).setTextColor(context.getResources().getColor(R.color.button_disable_font_color));
        }
    }

    private void enableButton(View button) {
        button.setEnabled(true);
        button.setBackgroundColor(context.getResources().getColor(R.color.orange));
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(context.getResources().getColor(R.color.default_color));
        }
        if (button instanceof Button) {
            ((Button) button).setTextColor(context.getResources().getColor(R.color.default_color));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}

/*
 * Rejects a text edit unless the full text it would produce matches a pattern built from the
 * number of digits allowed after the point. The candidate text is rebuilt from the field's text
 * before the edit, the inserted range and the text after it.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DecimalDigitsInputFilter implements InputFilter {

    Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsAfterPoint) {

        if (digitsAfterPoint <= 0) {
            // With zero or negative digits allowed, only whole numbers with an optional leading
            // minus, a lone "-" or a lone "!" pass.
            mPattern=Pattern.compile("^!$|^-$|^-?\\d+$");
        } else {
            // With 2 digits: "-", "12.", "-12.3" and "12.34" match, but "12.345" and ".5" do not.
            mPattern=Pattern.compile("^(-?\\d+(\\.\\d{0,"+digitsAfterPoint+"})?)$|^-$|^!$");
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String destString = dest.toString();
        String resultingTxt = destString.substring(0, dstart)
                + source.subSequence(start, end)
                + destString.substring(dend);

        Matcher matcher = mPattern.matcher(resultingTxt);
        // Returning an empty string drops the inserted text, while returning null keeps the edit
        // as typed.
        if (!matcher.matches()) return "";
        return null;
    }

}

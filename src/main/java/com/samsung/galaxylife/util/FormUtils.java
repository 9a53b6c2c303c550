/*
 * Attaches validation rules to text inputs and checks them on demand. findInputById looks up a
 * view, insists it is a TextView and stores the given Validation array in its tag under
 * gl_validations. validateInputs later reads each tag back and runs the rules, and a rule that
 * fails sets error text on its input.
 */
package com.samsung.galaxylife.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.samsung.galaxylife.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormUtils {

    private FormUtils() {}

    public static interface Validation {
        boolean isValid(TextView input);
    }

    public static final Validation NOT_EMPTY = new Validation() {
        @Override public boolean isValid(TextView input) {
            if (TextUtils.isEmpty(input.getText())) {
                final String error = input.getContext().getString(R.string.s3o_msg_missing_text);
                input.setError(error);
                return false;
            }
            return true;
        }
    };

    public static final Validation NUMERIC = new Validation() {
        @Override public boolean isValid(TextView input) {
            // Allows an optional leading plus followed by 7 to 15 digits only, so "+441234567" (9
            // digits) passes while "12345" and "123-4567" fail.
            Pattern regex = Pattern.compile("^\\+?\\d{7,15}$");
            if (!regex.matcher(input.getText()).matches()) {
                final String error = input.getContext().getString(R.string.gl_phone_number_error);
                input.setError(error);
                return false;
            }
            return true;
        }
    };

    public static String formatDate(Calendar cal)
    {
        // Two-digit day, English month abbreviation, four-digit year; the US locale keeps month
        // names from following the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        sdf.setCalendar(cal);
        return sdf.format(cal.getTime());
    }

    public static View findInputById(View root, int id, Validation... validations) {
        View v = root.findViewById(id);
        return findInputById(v, validations);
    }

    public static View findInputById(Activity activity, int id, Validation... validations) {
        View v = activity.findViewById(id);
        return findInputById(v, validations);
    }

    public static View findInputById(View v, Validation... validations) {
        // A null view also fails this check, so a missing id throws here.
        if (!(v instanceof TextView)) {
            throw new IllegalArgumentException("Expected TextView, but got: " + v);
        }
        TextView tv = ((TextView) v);
        setValidations(tv, validations);
        return v;
    }

    public static void setValidations(TextView tv, Validation... validations) {
        tv.setTag(R.id.gl_validations, validations);
    }

    /**
     * Every input is checked so each can show its error, but each input stops at its first failing
     * rule. Only the first failing input gets focus, and inputs whose tag is not a Validation
     * array are skipped.
     */
    public static boolean validateInputs(TextView... inputs) {
        boolean success = true;
        for (TextView input : inputs) {
            Validation[] validations = null;
            try {
                validations = (Validation[]) input.getTag(R.id.gl_validations);
            } catch (ClassCastException ignore) {}
            if (validations != null) {
                for (Validation v : validations) {
                    if (!v.isValid(input)) {
                        if (success) {
                            input.requestFocus();
                        }
                        success = false;
                        break;
                    }
                }
            }
        }
        return success;
    }

}

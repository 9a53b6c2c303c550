package com.samsung.lib.s3o.auth.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.samsung.lib.s3o.auth.R;

/**
 * Views in Android are a PITA, and {@link TextView} is probably that way for a reason.
 * This class provides a few helpers for doing basic field validation.
 */
public class FormUtils {

    public static final Validation NOT_EMPTY = new Validation() {
        @Override
        public boolean isValid(TextView input) {
            // Whitespace-only text is not empty here and passes.
            if (TextUtils.isEmpty(input.getText())) {
                input.setError(input.getContext().getString(R.string.s3o_msg_missing_text));
                return false;
            } else {
                return true;
            }
        }
    };


    private FormUtils() {
        // no instances
    }

    /**
     * @param root the parent of the TextView
     * @param resourceId TextView id
     * @param validations optional validations to run
     * @return the TextView
     * @throws IllegalArgumentException if the view is not a TextView
     */
    public static View findInputById(View root, int resourceId, Validation... validations) {
        return findInputById(root.findViewById(resourceId), validations);
    }

    /**
     * @param activity the root activity
     * @param resourceId TextView id
     * @param validations optional validations to run
     * @return the TextView
     * @throws IllegalArgumentException if the view is not a TextView
     */
    public static View findInputById(Activity activity, int resourceId, Validation... validations) {
        return findInputById(activity.findViewById(resourceId), validations);
    }

    /**
     * @param view a view assumed to be a TextView
     * @param validations optional validations to run
     * @return the provided view
     * @throws IllegalArgumentException if the view is not a TextView
     */
    public static View findInputById(View view, Validation... validations) {
        // A null view, such as an id that was not found, also fails this check and throws.
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("Expected TextView, but got: " + view);
        }
        setValidations((TextView) view, validations);
        return view;
    }

    /**
     * @param view TextView tag to store the validations in
     * @param validations validations to run
     */
    public static void setValidations(TextView view, Validation... validations) {
        // Validations live in a keyed view tag, so validateInputs can find them without a separate
        // registry.
        view.setTag(R.id.s3o_validations, validations);
    }

    /**
     * @param inputs EditText fields to validate
     * @return true if all are valid, false otherwise
     */
    public static boolean validateInputs(TextView... inputs) {
        boolean allValid = true;

        for (TextView input : inputs) {
            Validation[] validations = null;

            try {
                // A tag of the wrong type under this key is ignored instead of failing validation.
                validations = (Validation[]) input.getTag(R.id.s3o_validations);
            } catch (ClassCastException ignored) {
                // fall-through
            }
            if (validations != null) {
                for (Validation validation : validations) {
                    if (!validation.isValid(input)) {
                        // Focus goes to the first invalid input only; later inputs are still
                        // validated so they show their own errors.
                        if (allValid) {
                            input.requestFocus();
                        }
                        allValid =  false;
                        // don't show any other errors for this EditText
                        break;
                    }
                }
            }
        }

        return allValid;
    }

    public static interface Validation {
        boolean isValid(TextView input);
    }
}

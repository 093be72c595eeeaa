/*
 * Small view helpers that look up widgets by id in an activity to read their text or set an error
 * on them, and that configure uniform auto-sizing of TextView text. A lookup that finds no view
 * returns an empty string or does nothing, so it does not throw.
 */
package de.zenverio.freizeitparkcheck.util;

import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

public class ViewUtil {
    /**
     * The found view is assigned to an EditText, so the id must belong to an EditText or a
     * subclass of it.
     */
    public static String getContent(AppCompatActivity context, int id) {
        EditText editText = context.findViewById(id);
        if (editText != null) {
            return editText.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * The shorter overloads fill in defaults of 5 to 18 in steps of 1, in scaled pixels, and each
     * delegates to the five-argument version.
     */
    public static void setScaleTextView(TextView textView) {
        setScaleTextView(textView, 5, 18, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static void setScaleTextView(TextView textView, int min) {
        setScaleTextView(textView, min, 18, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static void setScaleTextView(TextView textView, int min, int max) {
        setScaleTextView(textView, min, max, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static void setScaleTextView(TextView textView, int min, int max, int step) {
        setScaleTextView(textView, min, max, step, TypedValue.COMPLEX_UNIT_SP);
    }

    public static void setScaleTextView(TextView textView, int min, int max, int step, int unit) {
        // Uniform auto-sizing is switched on first, and the next call replaces its default range
        // with the given min, max, step and unit.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, min, max, step, unit);
    }

    public static void setError(AppCompatActivity context, int id, String errorString) {
        TextView textView = context.findViewById(id);
        if (textView != null) {
            textView.setError(errorString);
        }
    }
}

/*
 * Binds the linear_buttons layout, a LinearLayout with six buttons and one text view, to final
 * fields. inflate creates the tree and passes its root to bind, which looks each child up by ID in
 * a fixed order and stops at the first miss. The private constructor only stores what bind found,
 * so every instance has all seven children set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import resources.ViewIds;
import resources.LayoutIds;

public final class LinearButtonsBinding {
    private final LinearLayout rootView;

    /**
     * Field numbers run one above the ID suffix: button2 holds linear_button_1 and button7 holds
     * linear_button_6, while textView8 holds linear_text.
     */
    public final Button button2;

    public final Button button3;

    public final Button button4;

    public final Button button5;

    public final Button button6;

    public final Button button7;

    public final TextView textView8;

    private LinearButtonsBinding(@NonNull LinearLayout rootView, @NonNull Button button2,
            @NonNull Button button3, @NonNull Button button4, @NonNull Button button5,
            @NonNull Button button6, @NonNull Button button7, @NonNull TextView textView8) {
        this.rootView = rootView;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.textView8 = textView8;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearButtonsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LinearButtonsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false lets the root take its layout params from parent without being attached.
        // The addView call attaches it instead, and it needs parent to be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(LayoutIds.linear_buttons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearButtonsBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out to the exception below.
        int id;
        missingId: {
            // Lookups run in field order. If linear_button_3 is absent, id is left at that value,
            // the four later lookups are skipped and the exception names linear_button_3.
            id = ViewIds.linear_button_1;
            Button button2 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button2 == null) {
                break missingId;
            }

            id = ViewIds.linear_button_2;
            Button button3 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button3 == null) {
                break missingId;
            }

            id = ViewIds.linear_button_3;
            Button button4 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button4 == null) {
                break missingId;
            }

            id = ViewIds.linear_button_4;
            Button button5 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button5 == null) {
                break missingId;
            }

            id = ViewIds.linear_button_5;
            Button button6 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button6 == null) {
                break missingId;
            }

            id = ViewIds.linear_button_6;
            Button button7 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button7 == null) {
                break missingId;
            }

            id = ViewIds.linear_text;
            TextView textView8 = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (textView8 == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout. Any other root type throws
            // ClassCastException here, even after every child was found.
            return new LinearButtonsBinding((LinearLayout) rootView, button2, button3, button4,
                    button5, button6, button7, textView8);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

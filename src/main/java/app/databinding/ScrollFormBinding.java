/*
 * Binds the scroll_form layout, a ScrollView with one button, two check boxes, three edit texts
 * and two text views, to final fields. inflate builds the tree and passes its root to bind. bind
 * finds the eight children by ID in order and throws on the first one missing; otherwise it hands
 * them to the private constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import resources.ViewIds;
import resources.LayoutIds;

public final class ScrollFormBinding {
    private final ScrollView rootView;

    /**
     * Field numbers do not follow the ID names. button2 holds form_button, and checkBox3 and
     * checkBox4 hold form_check_box_1 and form_check_box_2. editText5 to editText7 hold
     * form_edit_text_1 to form_edit_text_3, and textView8 and textView9 hold form_text_1 and
     * form_text_2.
     */
    public final Button button2;

    public final CheckBox checkBox3;

    public final CheckBox checkBox4;

    public final EditText editText5;

    public final EditText editText6;

    public final EditText editText7;

    public final TextView textView8;

    public final TextView textView9;

    private ScrollFormBinding(@NonNull ScrollView rootView, @NonNull Button button2,
            @NonNull CheckBox checkBox3, @NonNull CheckBox checkBox4, @NonNull EditText editText5,
            @NonNull EditText editText6, @NonNull EditText editText7,
            @NonNull TextView textView8, @NonNull TextView textView9) {
        this.rootView = rootView;
        this.button2 = button2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.textView8 = textView8;
        this.textView9 = textView9;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false leaves the attaching to the addView below while parent still supplies layout
        // params. If attachToParent is true and parent is null, that call throws
        // NullPointerException.
        View root = inflater.inflate(LayoutIds.scroll_form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScrollFormBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out to the exception below.
        int id;
        missingId: {
            // Lookup order matches field order, and the first null breaks out with id still set to
            // that view's ID. So a missing form_edit_text_2 is the one reported, even if later
            // views are missing too.
            id = ViewIds.form_button;
            Button button2 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button2 == null) {
                break missingId;
            }

            id = ViewIds.form_check_box_1;
            // A view found under this ID that is not a CheckBox throws ClassCastException here,
            // not the missing-view exception.
            CheckBox checkBox3 = (CheckBox)ViewBindings.findChildViewById(rootView, id);
            if (checkBox3 == null) {
                break missingId;
            }

            id = ViewIds.form_check_box_2;
            CheckBox checkBox4 = (CheckBox)ViewBindings.findChildViewById(rootView, id);
            if (checkBox4 == null) {
                break missingId;
            }

            id = ViewIds.form_edit_text_1;
            EditText editText5 = (EditText)ViewBindings.findChildViewById(rootView, id);
            if (editText5 == null) {
                break missingId;
            }

            id = ViewIds.form_edit_text_2;
            EditText editText6 = (EditText)ViewBindings.findChildViewById(rootView, id);
            if (editText6 == null) {
                break missingId;
            }

            id = ViewIds.form_edit_text_3;
            EditText editText7 = (EditText)ViewBindings.findChildViewById(rootView, id);
            if (editText7 == null) {
                break missingId;
            }

            id = ViewIds.form_text_1;
            TextView textView8 = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (textView8 == null) {
                break missingId;
            }

            id = ViewIds.form_text_2;
            TextView textView9 = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (textView9 == null) {
                break missingId;
            }

            // The root must be a ScrollView for this cast to succeed.
            return new ScrollFormBinding((ScrollView) rootView, button2, checkBox3, checkBox4,
                    editText5, editText6, editText7, textView8, textView9);
        }
        // getResourceName maps the integer id back to its full resource name, so the message says
        // which view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

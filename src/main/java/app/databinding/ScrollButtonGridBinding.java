/*
 * Binds the scroll_button_grid layout to one final field per child: a ScrollView holding
 * twenty-nine text buttons, one image button, a frame, a text view and an edit text. inflate
 * builds the tree from the layout and passes the root to bind. bind looks up the thirty-three
 * children by ID in a fixed order and throws at the first one not found; otherwise it hands them
 * all to the private constructor. Nothing is shared between instances, and nothing changes after
 * construction.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import resources.ViewIds;
import resources.LayoutIds;

/**
 * Each instance pairs one scroll_button_grid tree with its children. The fields are public and
 * final, so callers read the views directly and cannot replace them.
 */
public final class ScrollButtonGridBinding {
    private final ScrollView rootView;

    /**
     * Up to the image button, field numbers are one above the grid_button suffix: button2 holds
     * grid_button_1 and button25 holds grid_button_24.
     */
    public final Button button2;

    public final Button button3;

    public final Button button4;

    public final Button button5;

    public final Button button6;

    public final Button button7;

    public final Button button8;

    public final Button button9;

    public final Button button10;

    public final Button button11;

    public final Button button12;

    public final Button button13;

    public final Button button14;

    public final Button button15;

    public final Button button16;

    public final Button button17;

    public final Button button18;

    public final Button button19;

    public final Button button20;

    public final Button button21;

    public final Button button22;

    public final Button button23;

    public final Button button24;

    public final Button button25;

    /**
     * The image button takes number 26, so the text buttons after it are shifted by two: button27
     * holds grid_button_25 and button31 holds grid_button_29.
     */
    public final ImageButton imageButton26;

    public final Button button27;

    public final Button button28;

    public final Button button29;

    public final Button button30;

    public final Button button31;

    /**
     * frameLayout32 is held only as a FrameLayout. This class adds nothing to it and keeps no
     * record of what it contains.
     */
    public final FrameLayout frameLayout32;

    public final TextView textView33;

    /**
     * editText34 is the grid's only text input. Its content is read and written through the
     * EditText itself, and this class holds no copy of it.
     */
    public final EditText editText34;

    /**
     * The constructor stores its arguments unchanged and checks nothing. The non-null guarantee
     * comes from bind, its only caller.
     */
    private ScrollButtonGridBinding(@NonNull ScrollView rootView, @NonNull Button button2,
            @NonNull Button button3, @NonNull Button button4, @NonNull Button button5,
            @NonNull Button button6, @NonNull Button button7, @NonNull Button button8,
            @NonNull Button button9, @NonNull Button button10, @NonNull Button button11,
            @NonNull Button button12, @NonNull Button button13, @NonNull Button button14,
            @NonNull Button button15, @NonNull Button button16, @NonNull Button button17,
            @NonNull Button button18, @NonNull Button button19, @NonNull Button button20,
            @NonNull Button button21, @NonNull Button button22, @NonNull Button button23,
            @NonNull Button button24, @NonNull Button button25, @NonNull ImageButton imageButton26,
            @NonNull Button button27, @NonNull Button button28, @NonNull Button button29,
            @NonNull Button button30, @NonNull Button button31,
            @NonNull FrameLayout frameLayout32, @NonNull TextView textView33,
            @NonNull EditText editText34) {
        this.rootView = rootView;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.button8 = button8;
        this.button9 = button9;
        this.button10 = button10;
        this.button11 = button11;
        this.button12 = button12;
        this.button13 = button13;
        this.button14 = button14;
        this.button15 = button15;
        this.button16 = button16;
        this.button17 = button17;
        this.button18 = button18;
        this.button19 = button19;
        this.button20 = button20;
        this.button21 = button21;
        this.button22 = button22;
        this.button23 = button23;
        this.button24 = button24;
        this.button25 = button25;
        this.imageButton26 = imageButton26;
        this.button27 = button27;
        this.button28 = button28;
        this.button29 = button29;
        this.button30 = button30;
        this.button31 = button31;
        this.frameLayout32 = frameLayout32;
        this.textView33 = textView33;
        this.editText34 = editText34;
    }

    /**
     * Returns the ScrollView root, the view a caller places on screen. When inflate ran with
     * attachToParent true, the root is already a child of that parent.
     */
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflate with no parent and no attach. With no parent to generate them, the
     * root's layout attributes are not turned into layout params.
     */
    @NonNull
    public static ScrollButtonGridBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScrollButtonGridBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false stops the inflater from attaching while parent is still used to build the root's
        // layout params. The addView below does the attaching, and it throws NullPointerException
        // if attachToParent is true and parent is null.
        View root = inflater.inflate(LayoutIds.scroll_button_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * bind accepts any view tree whose root is a ScrollView and whose descendants carry all
     * thirty-three IDs, whether it came from inflate or from an existing layout.
     */
    @NonNull
    public static ScrollButtonGridBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out to the exception below.
        int id;
        missingId: {
            // Each step sets id before its lookup. When a lookup returns null, the labelled break
            // leaves id naming the missing view, and the views already found are simply dropped.
            id = ViewIds.grid_button_1;
            // Each cast assumes the view with that ID has the stated type. A view of another type
            // throws ClassCastException instead of the missing-view exception.
            Button button2 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button2 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_2;
            Button button3 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button3 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_3;
            Button button4 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button4 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_4;
            Button button5 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button5 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_5;
            Button button6 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button6 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_6;
            Button button7 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button7 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_7;
            Button button8 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button8 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_8;
            Button button9 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button9 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_9;
            Button button10 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button10 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_10;
            Button button11 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button11 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_11;
            Button button12 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button12 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_12;
            Button button13 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button13 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_13;
            Button button14 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button14 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_14;
            Button button15 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button15 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_15;
            Button button16 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button16 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_16;
            Button button17 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button17 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_17;
            Button button18 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button18 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_18;
            Button button19 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button19 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_19;
            Button button20 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button20 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_20;
            Button button21 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button21 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_21;
            Button button22 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button22 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_22;
            Button button23 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button23 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_23;
            Button button24 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button24 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_24;
            Button button25 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button25 == null) {
                break missingId;
            }

            // grid_image_button is looked up as an ImageButton between grid_button_24 and
            // grid_button_25, in the same position it takes among the constructor's parameters.
            id = ViewIds.grid_image_button;
            ImageButton imageButton26 = (ImageButton)ViewBindings.findChildViewById(rootView, id);
            if (imageButton26 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_25;
            Button button27 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button27 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_26;
            Button button28 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button28 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_27;
            Button button29 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button29 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_28;
            Button button30 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button30 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_29;
            Button button31 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button31 == null) {
                break missingId;
            }

            // The last three lookups are for the children that are not buttons. Because the order
            // is fixed, a failure here still means every button was found.
            id = ViewIds.grid_frame;
            FrameLayout frameLayout32 = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
            if (frameLayout32 == null) {
                break missingId;
            }

            id = ViewIds.grid_text;
            TextView textView33 = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (textView33 == null) {
                break missingId;
            }

            id = ViewIds.grid_edit_text;
            EditText editText34 = (EditText)ViewBindings.findChildViewById(rootView, id);
            if (editText34 == null) {
                break missingId;
            }

            // This is reached only when all thirty-three lookups succeeded. The arguments must
            // follow the constructor's parameter order: swapping two Buttons still compiles but
            // binds the wrong views. The ScrollView cast throws ClassCastException if the layout's
            // root is another type.
            return new ScrollButtonGridBinding((ScrollView) rootView, button2, button3, button4,
                    button5, button6, button7, button8, button9, button10, button11, button12,
                    button13, button14, button15, button16, button17, button18, button19, button20,
                    button21, button22, button23, button24, button25, imageButton26, button27,
                    button28, button29, button30, button31, frameLayout32, textView33, editText34);
        }
        // id holds the first missing ID, for example grid_button_3 when the first two buttons were
        // found. getResourceName turns it into a full resource name for the NullPointerException
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

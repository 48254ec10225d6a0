/*
 * Binds the scroll_image_buttons layout, a ScrollView with two image buttons, one button and three
 * LL_LabelInputAndDimension views, to final fields. inflate builds the tree and passes its root to
 * bind, which finds the six children by ID and throws on the first one missing. Each of the three
 * LL_LabelInputAndDimension views can be reached through two fields, which the constructor sets to
 * the same objects.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import nl.renvara.framedesignbase.EditInfo.LL_LabelInputAndDimension;

import resources.ViewIds;
import resources.LayoutIds;

public final class ScrollImageButtonsBinding {
    private final ScrollView rootView;

    public final ImageButton imageButton2;

    /**
     * button3 is looked up under grid_button_22, the same ID name ScrollButtonGridBinding uses for
     * its button23. The search covers only this root's descendants.
     */
    public final Button button3;

    public final ImageButton imageButton4;

    /**
     * dimensionRow5 to dimensionRow7 hold dimension_row_1 to dimension_row_3, in that order.
     */
    public final LL_LabelInputAndDimension dimensionRow5;

    public final LL_LabelInputAndDimension dimensionRow6;

    public final LL_LabelInputAndDimension dimensionRow7;

    /** The node editor's names for the three rows: X, Y and the place along the beam. */
    public final LL_LabelInputAndDimension ccNodeX;

    public final LL_LabelInputAndDimension ccNodeY;

    public final LL_LabelInputAndDimension ccLocationOnBeam;

    private ScrollImageButtonsBinding(@NonNull ScrollView rootView,
            @NonNull ImageButton imageButton2, @NonNull Button button3,
            @NonNull ImageButton imageButton4, @NonNull LL_LabelInputAndDimension dimensionRow5,
            @NonNull LL_LabelInputAndDimension dimensionRow6,
            @NonNull LL_LabelInputAndDimension dimensionRow7) {
        this.rootView = rootView;
        this.imageButton2 = imageButton2;
        this.button3 = button3;
        this.imageButton4 = imageButton4;
        this.dimensionRow5 = dimensionRow5;
        this.dimensionRow6 = dimensionRow6;
        this.dimensionRow7 = dimensionRow7;
        // These assignments alias rather than copy: ccNodeX and dimensionRow5 are the same view,
        // so any change made through either field shows in both.
        this.ccNodeX = dimensionRow5;
        this.ccNodeY = dimensionRow6;
        this.ccLocationOnBeam = dimensionRow7;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollImageButtonsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScrollImageButtonsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false stops the inflater from attaching while parent still supplies layout params.
        // addView then attaches the root, and it throws NullPointerException if parent is null
        // while attachToParent is true.
        View root = inflater.inflate(LayoutIds.scroll_image_buttons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScrollImageButtonsBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out to the exception below.
        int id;
        missingId: {
            // Lookups run image_button_1, grid_button_22, image_button_2, then the three dimension
            // rows. The first null leaves id at that ID and skips the rest.
            id = ViewIds.image_button_1;
            ImageButton imageButton2 = (ImageButton)ViewBindings.findChildViewById(rootView, id);
            if (imageButton2 == null) {
                break missingId;
            }

            id = ViewIds.grid_button_22;
            Button button3 = (Button)ViewBindings.findChildViewById(rootView, id);
            if (button3 == null) {
                break missingId;
            }

            id = ViewIds.image_button_2;
            ImageButton imageButton4 = (ImageButton)ViewBindings.findChildViewById(rootView, id);
            if (imageButton4 == null) {
                break missingId;
            }

            id = ViewIds.dimension_row_1;
            // The cast needs the view under dimension_row_1 to be an LL_LabelInputAndDimension. A
            // view of another type there throws ClassCastException instead of the missing-view
            // exception.
            LL_LabelInputAndDimension dimensionRow5 = (LL_LabelInputAndDimension)ViewBindings.findChildViewById(rootView, id);
            if (dimensionRow5 == null) {
                break missingId;
            }

            id = ViewIds.dimension_row_2;
            LL_LabelInputAndDimension dimensionRow6 = (LL_LabelInputAndDimension)ViewBindings.findChildViewById(rootView, id);
            if (dimensionRow6 == null) {
                break missingId;
            }

            id = ViewIds.dimension_row_3;
            LL_LabelInputAndDimension dimensionRow7 = (LL_LabelInputAndDimension)ViewBindings.findChildViewById(rootView, id);
            if (dimensionRow7 == null) {
                break missingId;
            }

            return new ScrollImageButtonsBinding((ScrollView) rootView, imageButton2, button3,
                    imageButton4, dimensionRow5, dimensionRow6, dimensionRow7);
        }
        // This is reached only when a child is missing. getResourceName gives the full name of the
        // ID left in id for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

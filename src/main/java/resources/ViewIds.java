/*
 * Mirrors the app's generated view ids as int constants in the resources package, each field
 * copying the R.id field of the same name, so passing ViewIds.grid_text to findViewById reaches
 * the same view as R.id.grid_text. The class only holds constants: it has no state and no methods,
 * and no order of calls matters.
 */
package resources;

/** The generated id ids under the name that the view bindings use. */
public final class ViewIds {
    /**
     * The private constructor keeps the class from being instantiated, and every member is static,
     * so callers only read fields such as ViewIds.list_view.
     */
    private ViewIds() {
    }

    /**
     * Three dimension rows, numbered 1 to 3; each constant resolves to the id given to that row,
     * so renaming the row in its layout means renaming the field here too, or this line no longer
     * compiles.
     */
    public static final int dimension_row_1 = nl.renvara.framedesignbase.R.id.dimension_row_1;
    public static final int dimension_row_2 = nl.renvara.framedesignbase.R.id.dimension_row_2;
    public static final int dimension_row_3 = nl.renvara.framedesignbase.R.id.dimension_row_3;
    /**
     * The form controls: one button, two check boxes, three edit texts and two text views, each
     * numbered from 1 within its own kind.
     */
    public static final int form_button = nl.renvara.framedesignbase.R.id.form_button;
    public static final int form_check_box_1 = nl.renvara.framedesignbase.R.id.form_check_box_1;
    public static final int form_check_box_2 = nl.renvara.framedesignbase.R.id.form_check_box_2;
    public static final int form_edit_text_1 = nl.renvara.framedesignbase.R.id.form_edit_text_1;
    public static final int form_edit_text_2 = nl.renvara.framedesignbase.R.id.form_edit_text_2;
    public static final int form_edit_text_3 = nl.renvara.framedesignbase.R.id.form_edit_text_3;
    public static final int form_text_1 = nl.renvara.framedesignbase.R.id.form_text_1;
    public static final int form_text_2 = nl.renvara.framedesignbase.R.id.form_text_2;
    /**
     * Twenty-nine grid buttons, grid_button_1 through grid_button_29, listed in string order
     * rather than numeric order, so grid_button_10 to grid_button_19 sit between 1 and 2; under
     * that order a new grid_button_30 would follow grid_button_3, though Java does not care where
     * a field is declared.
     */
    public static final int grid_button_1 = nl.renvara.framedesignbase.R.id.grid_button_1;
    public static final int grid_button_10 = nl.renvara.framedesignbase.R.id.grid_button_10;
    public static final int grid_button_11 = nl.renvara.framedesignbase.R.id.grid_button_11;
    public static final int grid_button_12 = nl.renvara.framedesignbase.R.id.grid_button_12;
    public static final int grid_button_13 = nl.renvara.framedesignbase.R.id.grid_button_13;
    public static final int grid_button_14 = nl.renvara.framedesignbase.R.id.grid_button_14;
    public static final int grid_button_15 = nl.renvara.framedesignbase.R.id.grid_button_15;
    public static final int grid_button_16 = nl.renvara.framedesignbase.R.id.grid_button_16;
    public static final int grid_button_17 = nl.renvara.framedesignbase.R.id.grid_button_17;
    public static final int grid_button_18 = nl.renvara.framedesignbase.R.id.grid_button_18;
    public static final int grid_button_19 = nl.renvara.framedesignbase.R.id.grid_button_19;
    public static final int grid_button_2 = nl.renvara.framedesignbase.R.id.grid_button_2;
    public static final int grid_button_20 = nl.renvara.framedesignbase.R.id.grid_button_20;
    public static final int grid_button_21 = nl.renvara.framedesignbase.R.id.grid_button_21;
    public static final int grid_button_22 = nl.renvara.framedesignbase.R.id.grid_button_22;
    public static final int grid_button_23 = nl.renvara.framedesignbase.R.id.grid_button_23;
    public static final int grid_button_24 = nl.renvara.framedesignbase.R.id.grid_button_24;
    public static final int grid_button_25 = nl.renvara.framedesignbase.R.id.grid_button_25;
    public static final int grid_button_26 = nl.renvara.framedesignbase.R.id.grid_button_26;
    public static final int grid_button_27 = nl.renvara.framedesignbase.R.id.grid_button_27;
    public static final int grid_button_28 = nl.renvara.framedesignbase.R.id.grid_button_28;
    public static final int grid_button_29 = nl.renvara.framedesignbase.R.id.grid_button_29;
    public static final int grid_button_3 = nl.renvara.framedesignbase.R.id.grid_button_3;
    public static final int grid_button_4 = nl.renvara.framedesignbase.R.id.grid_button_4;
    public static final int grid_button_5 = nl.renvara.framedesignbase.R.id.grid_button_5;
    public static final int grid_button_6 = nl.renvara.framedesignbase.R.id.grid_button_6;
    public static final int grid_button_7 = nl.renvara.framedesignbase.R.id.grid_button_7;
    public static final int grid_button_8 = nl.renvara.framedesignbase.R.id.grid_button_8;
    public static final int grid_button_9 = nl.renvara.framedesignbase.R.id.grid_button_9;
    /**
     * The grid's other views: an edit text, a frame, an image button and a text view, each a
     * single id without a number.
     */
    public static final int grid_edit_text = nl.renvara.framedesignbase.R.id.grid_edit_text;
    public static final int grid_frame = nl.renvara.framedesignbase.R.id.grid_frame;
    public static final int grid_image_button = nl.renvara.framedesignbase.R.id.grid_image_button;
    public static final int grid_text = nl.renvara.framedesignbase.R.id.grid_text;
    /**
     * Two image buttons and, below them, six linear buttons and one linear text view, again
     * numbered from 1 within each kind.
     */
    public static final int image_button_1 = nl.renvara.framedesignbase.R.id.image_button_1;
    public static final int image_button_2 = nl.renvara.framedesignbase.R.id.image_button_2;
    public static final int linear_button_1 = nl.renvara.framedesignbase.R.id.linear_button_1;
    public static final int linear_button_2 = nl.renvara.framedesignbase.R.id.linear_button_2;
    public static final int linear_button_3 = nl.renvara.framedesignbase.R.id.linear_button_3;
    public static final int linear_button_4 = nl.renvara.framedesignbase.R.id.linear_button_4;
    public static final int linear_button_5 = nl.renvara.framedesignbase.R.id.linear_button_5;
    public static final int linear_button_6 = nl.renvara.framedesignbase.R.id.linear_button_6;
    public static final int linear_text = nl.renvara.framedesignbase.R.id.linear_text;
    /**
     * Ids that stand alone: a list view, a main surface and a navigation view, which close the
     * list at 56 fields in all.
     */
    public static final int list_view = nl.renvara.framedesignbase.R.id.list_view;
    public static final int main_surface = nl.renvara.framedesignbase.R.id.main_surface;
    public static final int navigation_view = nl.renvara.framedesignbase.R.id.navigation_view;
}

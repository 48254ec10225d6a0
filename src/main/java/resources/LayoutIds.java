/*
 * Mirrors six generated layout ids as int constants in the resources package, each copying the
 * R.layout field of the same name, so inflating LayoutIds.list_panel picks the same layout as
 * R.layout.list_panel.
 */
package resources;

/** The generated layout ids under the name that the view bindings use. */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int drawer_main = nl.renvara.framedesignbase.R.layout.drawer_main;
    public static final int linear_buttons = nl.renvara.framedesignbase.R.layout.linear_buttons;
    public static final int list_panel = nl.renvara.framedesignbase.R.layout.list_panel;
    public static final int scroll_button_grid = nl.renvara.framedesignbase.R.layout.scroll_button_grid;
    public static final int scroll_form = nl.renvara.framedesignbase.R.layout.scroll_form;
    public static final int scroll_image_buttons = nl.renvara.framedesignbase.R.layout.scroll_image_buttons;
}

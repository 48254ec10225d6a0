/*
 * Binds the list_panel layout, a LinearLayout holding one ListView, so callers reach the list
 * through listView2 and the root through getRoot. inflate builds the tree and hands it to bind,
 * which throws if the list is missing.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import resources.ViewIds;
import resources.LayoutIds;

public final class ListPanelBinding {
    private final LinearLayout rootView;

    public final ListView listView2;

    private ListPanelBinding(@NonNull LinearLayout rootView, @NonNull ListView listView2) {
        this.rootView = rootView;
        this.listView2 = listView2;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListPanelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the root take parent's layout params while leaving the
        // attaching to addView. That call throws if parent is null while attachToParent is true.
        View root = inflater.inflate(LayoutIds.list_panel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListPanelBinding bind(@NonNull View rootView) {
        // A missing child view breaks out to the exception below.
        int id;
        missingId: {
            id = ViewIds.list_view;
            ListView listView2 = (ListView)ViewBindings.findChildViewById(rootView, id);
            if (listView2 == null) {
                break missingId;
            }

            return new ListPanelBinding((LinearLayout) rootView, listView2);
        }
        // This is reached only when list_view was not found. getResourceName turns the integer ID
        // into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

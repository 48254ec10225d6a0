/*
 * Binds the drawer_main layout to typed references. inflate builds the view tree and hands its
 * root to bind, which finds the NavigationView and VMainSurface by ID and wraps them, with the
 * root, in a holder whose fields never change. The constructor is private, so bind is the only
 * source of instances, and it either returns one with every field set or throws.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import nl.renvara.framedesignbase.Main.VMainSurface;

import resources.ViewIds;
import resources.LayoutIds;

public final class DrawerMainBinding {
    private final DrawerLayout rootView;

    public final DrawerLayout drawerLayout;

    public final NavigationView navigationView;

    public final VMainSurface mainSurface;

    private DrawerMainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
            @NonNull NavigationView navigationView, @NonNull VMainSurface mainSurface) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        this.mainSurface = mainSurface;
    }

    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DrawerMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DrawerMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so parent only supplies the root's layout params,
        // and the addView below does the attaching. If attachToParent is true while parent is
        // null, that addView throws a NullPointerException.
        View root = inflater.inflate(LayoutIds.drawer_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DrawerMainBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out to the exception below.
        int id;
        missingId: {
            // The root itself is the drawer, so drawerLayout and getRoot() return the same object.
            // A root of another type throws ClassCastException here, before any ID is checked.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = ViewIds.navigation_view;
            NavigationView navigationView = (NavigationView)ViewBindings.findChildViewById(rootView, id);
            if (navigationView == null) {
                break missingId;
            }

            id = ViewIds.main_surface;
            VMainSurface mainSurface = (VMainSurface)ViewBindings.findChildViewById(rootView, id);
            if (mainSurface == null) {
                break missingId;
            }

            return new DrawerMainBinding((DrawerLayout) rootView, drawerLayout, navigationView,
                    mainSurface);
        }
        // id still holds the first ID not found. For example, it is main_surface when
        // navigation_view was found, so the message names the exact missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

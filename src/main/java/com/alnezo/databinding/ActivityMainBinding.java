/*
 * Looks up each view that the main activity layout needs by its resource ID and holds them as
 * public final fields, so callers reach them without repeated lookups. Control enters through
 * either inflate overload, which builds the view tree from R.layout.activity_main and passes its
 * root to bind; bind can also be called alone on a tree that already exists. The bind step checks
 * every required ID and stops with an exception at the first one it cannot find, so no binding
 * object is ever built with a null view.
 */
package com.alnezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.alnezo.R;

/**
 * Every field is set once in the constructor and never changes, so one instance stays tied to the
 * single view tree it was bound from.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * This is the same object as rootContainer, because bind passes the root view for both
     * arguments.
     */
    private final LinearLayout rootView;
    public final LinearLayout bottomNav;
    public final LinearLayout navAbout;
    public final TextView navAboutIcon;
    public final TextView navAboutLabel;
    public final LinearLayout navHome;
    public final TextView navHomeIcon;
    public final TextView navHomeLabel;
    public final LinearLayout navLogs;
    public final TextView navLogsIcon;
    public final TextView navLogsLabel;
    public final LinearLayout navSettings;
    public final TextView navSettingsIcon;
    public final TextView navSettingsLabel;
    /**
     * This is the layout's root itself, not a child view, so bind casts the root instead of
     * searching for this ID.
     */
    public final LinearLayout rootContainer;
    public final ViewPager2 viewPager;

    private ActivityMainBinding(
        LinearLayout rootView,
        LinearLayout bottomNav,
        LinearLayout navAbout,
        TextView navAboutIcon,
        TextView navAboutLabel,
        LinearLayout navHome,
        TextView navHomeIcon,
        TextView navHomeLabel,
        LinearLayout navLogs,
        TextView navLogsIcon,
        TextView navLogsLabel,
        LinearLayout navSettings,
        TextView navSettingsIcon,
        TextView navSettingsLabel,
        LinearLayout rootContainer,
        ViewPager2 viewPager
    ) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.navAbout = navAbout;
        this.navAboutIcon = navAboutIcon;
        this.navAboutLabel = navAboutLabel;
        this.navHome = navHome;
        this.navHomeIcon = navHomeIcon;
        this.navHomeLabel = navHomeLabel;
        this.navLogs = navLogs;
        this.navLogsIcon = navLogsIcon;
        this.navLogsLabel = navLogsLabel;
        this.navSettings = navSettings;
        this.navSettingsIcon = navSettingsIcon;
        this.navSettingsLabel = navSettingsLabel;
        this.rootContainer = rootContainer;
        this.viewPager = viewPager;
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout, which holds because bind casts the root
     * to that type.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Builds a tree with no parent and does not attach it, leaving the caller to place the root,
     * for example with setContentView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the root is added to it
     * directly.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passes false here even when attaching, so the inflater returns the inflated root itself;
        // the optional attach is then done by hand below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a LinearLayout, or the cast below throws ClassCastException. Checks are
     * made in field order, so if both navAbout and viewPager were missing, the error would name
     * navAbout.
     */
    public static ActivityMainBinding bind(View rootView) {
        // A single variable is reused for each lookup so that the exception reports the ID that
        // just failed.
        int id;
        id = R.id.bottomNav;
        LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
        if (bottomNav == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navAbout;
        LinearLayout navAbout = ViewBindings.findChildViewById(rootView, id);
        if (navAbout == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navAboutIcon;
        TextView navAboutIcon = ViewBindings.findChildViewById(rootView, id);
        if (navAboutIcon == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navAboutLabel;
        TextView navAboutLabel = ViewBindings.findChildViewById(rootView, id);
        if (navAboutLabel == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navHome;
        LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
        if (navHome == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navHomeIcon;
        TextView navHomeIcon = ViewBindings.findChildViewById(rootView, id);
        if (navHomeIcon == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navHomeLabel;
        TextView navHomeLabel = ViewBindings.findChildViewById(rootView, id);
        if (navHomeLabel == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navLogs;
        LinearLayout navLogs = ViewBindings.findChildViewById(rootView, id);
        if (navLogs == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navLogsIcon;
        TextView navLogsIcon = ViewBindings.findChildViewById(rootView, id);
        if (navLogsIcon == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navLogsLabel;
        TextView navLogsLabel = ViewBindings.findChildViewById(rootView, id);
        if (navLogsLabel == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navSettings;
        LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
        if (navSettings == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navSettingsIcon;
        TextView navSettingsIcon = ViewBindings.findChildViewById(rootView, id);
        if (navSettingsIcon == null) {
            throw missingId(rootView, id);
        }
        id = R.id.navSettingsLabel;
        TextView navSettingsLabel = ViewBindings.findChildViewById(rootView, id);
        if (navSettingsLabel == null) {
            throw missingId(rootView, id);
        }
        // No lookup or null check is needed here, because the root view is the container.
        LinearLayout rootContainer = (LinearLayout) rootView;
        id = R.id.viewPager;
        ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
        if (viewPager == null) {
            throw missingId(rootView, id);
        }
        // Reached only after all thirteen child lookups have found a view.
        return new ActivityMainBinding(
            (LinearLayout) rootView,
            bottomNav,
            navAbout, navAboutIcon, navAboutLabel,
            navHome, navHomeIcon, navHomeLabel,
            navLogs, navLogsIcon, navLogsLabel,
            navSettings, navSettingsIcon, navSettingsLabel,
            rootContainer, viewPager
        );
    }

    /**
     * Returns the exception for bind to throw. getResourceName turns the numeric ID into a
     * readable resource name for the message.
     */
    private static NullPointerException missingId(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}

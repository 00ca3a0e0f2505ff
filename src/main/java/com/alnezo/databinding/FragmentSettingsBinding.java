/*
 * Binds R.layout.fragment_settings, whose root must be a ScrollView, to ten typed fields. Either
 * inflate overload inflates that layout and passes its root to bind. bind looks up the ten ids in
 * a fixed order and throws a NullPointerException naming the first one it does not find. Only when
 * all are present does it call the private constructor, which stores each reference once in a
 * final field.
 */
package com.alnezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnezo.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The button and all seven chip fields are TextView. Any widget class extending TextView
   * satisfies bind for these ids; other classes throw ClassCastException at the assignment.
   */
  @NonNull
  public final TextView btnApplyMdns;

  @NonNull
  public final TextView chipLangEn;

  @NonNull
  public final TextView chipLangTh;

  @NonNull
  public final TextView chipSlot0;

  @NonNull
  public final TextView chipSlot1;

  @NonNull
  public final TextView chipSlot2;

  @NonNull
  public final TextView chipThemeDark;

  @NonNull
  public final TextView chipThemeLight;

  /**
   * The only field requiring EditText. A plain TextView with this id would fail bind even though
   * it shares the base class of the others.
   */
  @NonNull
  public final EditText etMdnsName;

  @NonNull
  public final TextView tvMdnsPreview;

  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView btnApplyMdns,
      @NonNull TextView chipLangEn, @NonNull TextView chipLangTh, @NonNull TextView chipSlot0,
      @NonNull TextView chipSlot1, @NonNull TextView chipSlot2, @NonNull TextView chipThemeDark,
      @NonNull TextView chipThemeLight, @NonNull EditText etMdnsName,
      @NonNull TextView tvMdnsPreview) {
    this.rootView = rootView;
    this.btnApplyMdns = btnApplyMdns;
    this.chipLangEn = chipLangEn;
    this.chipLangTh = chipLangTh;
    this.chipSlot0 = chipSlot0;
    this.chipSlot1 = chipSlot1;
    this.chipSlot2 = chipSlot2;
    this.chipThemeDark = chipThemeDark;
    this.chipThemeLight = chipThemeLight;
    this.etMdnsName = etMdnsName;
    this.tvMdnsPreview = tvMdnsPreview;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, the root's layout_* attributes have no parent to resolve against and
    // are not applied at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind always gets the layout's root. When attachToParent is
    // true, parent must be non-null for the addView call below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of the ten lookups sets which id is reported when several are missing. Only the
   * earliest one in this sequence appears in the exception.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    missingId: {
      id = R.id.btnApplyMdns;
      TextView btnApplyMdns = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyMdns == null) {
        break missingId;
      }

      id = R.id.chipLangEn;
      TextView chipLangEn = ViewBindings.findChildViewById(rootView, id);
      if (chipLangEn == null) {
        break missingId;
      }

      id = R.id.chipLangTh;
      TextView chipLangTh = ViewBindings.findChildViewById(rootView, id);
      if (chipLangTh == null) {
        break missingId;
      }

      id = R.id.chipSlot0;
      TextView chipSlot0 = ViewBindings.findChildViewById(rootView, id);
      if (chipSlot0 == null) {
        break missingId;
      }

      id = R.id.chipSlot1;
      TextView chipSlot1 = ViewBindings.findChildViewById(rootView, id);
      if (chipSlot1 == null) {
        break missingId;
      }

      id = R.id.chipSlot2;
      TextView chipSlot2 = ViewBindings.findChildViewById(rootView, id);
      if (chipSlot2 == null) {
        break missingId;
      }

      id = R.id.chipThemeDark;
      TextView chipThemeDark = ViewBindings.findChildViewById(rootView, id);
      if (chipThemeDark == null) {
        break missingId;
      }

      id = R.id.chipThemeLight;
      TextView chipThemeLight = ViewBindings.findChildViewById(rootView, id);
      if (chipThemeLight == null) {
        break missingId;
      }

      // Reached only after the eight TextView lookups above it succeed. A missing etMdnsName is
      // therefore reported only when those ids are present.
      id = R.id.etMdnsName;
      EditText etMdnsName = ViewBindings.findChildViewById(rootView, id);
      if (etMdnsName == null) {
        break missingId;
      }

      id = R.id.tvMdnsPreview;
      TextView tvMdnsPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvMdnsPreview == null) {
        break missingId;
      }

      // Runs after all ten lookups return non-null. A root that is not a ScrollView fails the cast
      // with ClassCastException.
      return new FragmentSettingsBinding((ScrollView) rootView, btnApplyMdns, chipLangEn,
          chipLangTh, chipSlot0, chipSlot1, chipSlot2, chipThemeDark, chipThemeLight, etMdnsName,
          tvMdnsPreview);
    }
    // For example, if the layout lacks chipSlot1, the fifth lookup breaks with id set to
    // R.id.chipSlot1. The message then ends in id/chipSlot1, and no instance is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds R.layout.fragment_logs, whose root must be a LinearLayout, to four typed fields. The
 * inflate overloads inflate that layout and hand the root to bind, which checks the four ids in
 * order. It throws on the first id it cannot find, and otherwise builds the instance.
 */
package com.alnezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnezo.R;

public final class FragmentLogsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnCopy;

  /**
   * The scrollable container is this child rather than the root, so scroll position is controlled
   * through svLog, not getRoot.
   */
  @NonNull
  public final ScrollView svLog;

  @NonNull
  public final TextView tvLog;

  private FragmentLogsBinding(@NonNull LinearLayout rootView, @NonNull Button btnClear,
      @NonNull Button btnCopy, @NonNull ScrollView svLog, @NonNull TextView tvLog) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnCopy = btnCopy;
    this.svLog = svLog;
    this.tvLog = tvLog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching happens below, and with attachToParent
    // true the parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    missingId: {
      id = R.id.btnClear;
      // A view with this id that is not a Button, or a subclass of it, throws ClassCastException
      // at this assignment.
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.svLog;
      ScrollView svLog = ViewBindings.findChildViewById(rootView, id);
      if (svLog == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      // Runs only when all four lookups succeed. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new FragmentLogsBinding((LinearLayout) rootView, btnClear, btnCopy, svLog, tvLog);
    }
    // Names the failing lookup. For example, if the layout lacks svLog, the third lookup breaks
    // with id set to R.id.svLog, and the message ends in id/svLog.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

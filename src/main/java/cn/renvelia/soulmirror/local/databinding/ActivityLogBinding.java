/*
 * Binds the log screen layout: a ScrollView root, also exposed as logScroll, that holds a TextView
 * found by the logText ID. Both inflate overloads end in bind, which throws a NullPointerException
 * naming the resource when logText is not found.
 */
package cn.renvelia.soulmirror.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renvelia.soulmirror.local.R;

public final class ActivityLogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logText;

  private ActivityLogBinding(@NonNull ScrollView rootView, @NonNull ScrollView logScroll,
      @NonNull TextView logText) {
    this.rootView = rootView;
    this.logScroll = logScroll;
    this.logText = logText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params; the view is added below, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The root doubles as logScroll, so both fields hold the same view; the cast fails if the
      // layout root is not a ScrollView.
      ScrollView logScroll = (ScrollView) rootView;

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      return new ActivityLogBinding((ScrollView) rootView, logScroll, logText);
    }
    // Reached only through break, with id still holding the last ID looked up, here R.id.logText,
    // which becomes its full resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

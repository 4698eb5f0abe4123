/*
 * Wraps the in-app browser layout, giving typed access to its close button, external-link text,
 * progress bar, title text and web view. A caller gets an instance from inflate, or from bind on a
 * view it already has. bind looks up every child by id, then hands all of them to the constructor.
 * If any child is absent, it throws instead of leaving a null field.
 */
package cn.renvelia.soulmirror.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renvelia.soulmirror.local.R;

/**
 * The views are resolved once at construction and held in final fields, so repeated access does no
 * further tree lookups.
 */
public final class ActivityInAppBrowserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton browserClose;

  @NonNull
  public final TextView browserExternal;

  @NonNull
  public final ProgressBar browserProgress;

  @NonNull
  public final TextView browserTitle;

  @NonNull
  public final WebView browserWeb;

  private ActivityInAppBrowserBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton browserClose, @NonNull TextView browserExternal,
      @NonNull ProgressBar browserProgress, @NonNull TextView browserTitle,
      @NonNull WebView browserWeb) {
    this.rootView = rootView;
    this.browserClose = browserClose;
    this.browserExternal = browserExternal;
    this.browserProgress = browserProgress;
    this.browserTitle = browserTitle;
    this.browserWeb = browserWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInAppBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so no parent layout params are applied and the root is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInAppBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with attachToParent false so that the returned view is always the
    // layout's own root, not the parent; attaching is then done separately below.
    View root = inflater.inflate(R.layout.activity_in_app_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInAppBrowserBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so the first missing view can be reported.
    int id;
    // Any break from this labeled block skips the constructor call and falls through to the error
    // path, with id still holding the view that failed.
    missingId: {
      id = R.id.browserClose;
      ImageButton browserClose = ViewBindings.findChildViewById(rootView, id);
      if (browserClose == null) {
        break missingId;
      }

      id = R.id.browserExternal;
      TextView browserExternal = ViewBindings.findChildViewById(rootView, id);
      if (browserExternal == null) {
        break missingId;
      }

      id = R.id.browserProgress;
      ProgressBar browserProgress = ViewBindings.findChildViewById(rootView, id);
      if (browserProgress == null) {
        break missingId;
      }

      id = R.id.browserTitle;
      TextView browserTitle = ViewBindings.findChildViewById(rootView, id);
      if (browserTitle == null) {
        break missingId;
      }

      id = R.id.browserWeb;
      WebView browserWeb = ViewBindings.findChildViewById(rootView, id);
      if (browserWeb == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, so binding a view whose root is another type throws
      // ClassCastException.
      return new ActivityInAppBrowserBinding((LinearLayout) rootView, browserClose, browserExternal,
          browserProgress, browserTitle, browserWeb);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

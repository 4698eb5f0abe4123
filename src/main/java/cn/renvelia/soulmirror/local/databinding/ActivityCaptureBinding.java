/*
 * Wraps the capture screen's layout, whose root view is itself the WebView, and exposes that one
 * view both as the root and as captureWeb. Both inflate overloads end in bind, which can also be
 * called on a view inflated elsewhere.
 */
package cn.renvelia.soulmirror.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.renvelia.soulmirror.local.R;

public final class ActivityCaptureBinding implements ViewBinding {
  @NonNull
  private final WebView rootView;

  @NonNull
  public final WebView captureWeb;

  private ActivityCaptureBinding(@NonNull WebView rootView, @NonNull WebView captureWeb) {
    this.rootView = rootView;
    this.captureWeb = captureWeb;
  }

  @Override
  @NonNull
  public WebView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build matching layout params; attaching happens
    // below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // captureWeb and getRoot() return the same object; the cast throws ClassCastException if the
    // layout root is not a WebView.
    WebView captureWeb = (WebView) rootView;

    return new ActivityCaptureBinding((WebView) rootView, captureWeb);
  }
}

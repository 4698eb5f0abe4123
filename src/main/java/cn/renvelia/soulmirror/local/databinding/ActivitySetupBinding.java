/*
 * Binds the setup screen layout: a LinearLayout root holding a progress bar, detail, error, hint
 * and subtitle texts, retry and view-log buttons, and three numbered sets of icon, spinner and
 * text views. Both inflate overloads end in bind, which looks up all sixteen children by ID in
 * alphabetical order of field name. It builds the binding only when every lookup succeeds. The
 * first failed lookup stops the chain at once and is the only ID reported, so any later absent
 * views stay unreported until that one is present.
 */
package cn.renvelia.soulmirror.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renvelia.soulmirror.local.R;

import com.google.android.material.button.MaterialButton;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar setupBar;

  @NonNull
  public final TextView setupDetail;

  @NonNull
  public final TextView setupError;

  @NonNull
  public final TextView setupHint;

  @NonNull
  public final MaterialButton setupRetry;

  @NonNull
  public final TextView setupSubtitle;

  @NonNull
  public final MaterialButton setupViewLog;

  @NonNull
  public final ImageView stepIcon1;

  @NonNull
  public final ImageView stepIcon2;

  @NonNull
  public final ImageView stepIcon3;

  @NonNull
  public final ProgressBar stepSpin1;

  @NonNull
  public final ProgressBar stepSpin2;

  @NonNull
  public final ProgressBar stepSpin3;

  @NonNull
  public final TextView stepText1;

  @NonNull
  public final TextView stepText2;

  @NonNull
  public final TextView stepText3;

  /**
   * Private, so instances come only from bind after every lookup succeeded; the parameter order
   * matches the field list and the argument list in bind, so adding a view means changing all
   * three together.
   */
  private ActivitySetupBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar setupBar,
      @NonNull TextView setupDetail, @NonNull TextView setupError, @NonNull TextView setupHint,
      @NonNull MaterialButton setupRetry, @NonNull TextView setupSubtitle,
      @NonNull MaterialButton setupViewLog, @NonNull ImageView stepIcon1,
      @NonNull ImageView stepIcon2, @NonNull ImageView stepIcon3, @NonNull ProgressBar stepSpin1,
      @NonNull ProgressBar stepSpin2, @NonNull ProgressBar stepSpin3, @NonNull TextView stepText1,
      @NonNull TextView stepText2, @NonNull TextView stepText3) {
    this.rootView = rootView;
    this.setupBar = setupBar;
    this.setupDetail = setupDetail;
    this.setupError = setupError;
    this.setupHint = setupHint;
    this.setupRetry = setupRetry;
    this.setupSubtitle = setupSubtitle;
    this.setupViewLog = setupViewLog;
    this.stepIcon1 = stepIcon1;
    this.stepIcon2 = stepIcon2;
    this.stepIcon3 = stepIcon3;
    this.stepSpin1 = stepSpin1;
    this.stepSpin2 = stepSpin2;
    this.stepSpin3 = stepSpin3;
    this.stepText1 = stepText1;
    this.stepText2 = stepText2;
    this.stepText3 = stepText3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives layout params only; the view is attached below when attachToParent is true, and
    // a null parent then fails in addView.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    // The labeled block lets any failed lookup jump by break straight to the error path below,
    // skipping the constructor; the block cannot fall through because it ends in return.
    missingId: {
      // Each step sets id before its lookup, so after a break id names exactly the view not found;
      // e.g. if only setupHint is absent, setupBar, setupDetail and setupError are found, id is
      // left as R.id.setupHint, and the remaining twelve lookups never run.
      id = R.id.setupBar;
      ProgressBar setupBar = ViewBindings.findChildViewById(rootView, id);
      if (setupBar == null) {
        break missingId;
      }

      id = R.id.setupDetail;
      TextView setupDetail = ViewBindings.findChildViewById(rootView, id);
      if (setupDetail == null) {
        break missingId;
      }

      id = R.id.setupError;
      TextView setupError = ViewBindings.findChildViewById(rootView, id);
      if (setupError == null) {
        break missingId;
      }

      id = R.id.setupHint;
      TextView setupHint = ViewBindings.findChildViewById(rootView, id);
      if (setupHint == null) {
        break missingId;
      }

      id = R.id.setupRetry;
      // The result is cast to MaterialButton on assignment, so a view of another class with this
      // ID throws ClassCastException rather than taking the break.
      MaterialButton setupRetry = ViewBindings.findChildViewById(rootView, id);
      if (setupRetry == null) {
        break missingId;
      }

      id = R.id.setupSubtitle;
      TextView setupSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (setupSubtitle == null) {
        break missingId;
      }

      id = R.id.setupViewLog;
      MaterialButton setupViewLog = ViewBindings.findChildViewById(rootView, id);
      if (setupViewLog == null) {
        break missingId;
      }

      id = R.id.stepIcon1;
      ImageView stepIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (stepIcon1 == null) {
        break missingId;
      }

      id = R.id.stepIcon2;
      ImageView stepIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (stepIcon2 == null) {
        break missingId;
      }

      id = R.id.stepIcon3;
      ImageView stepIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (stepIcon3 == null) {
        break missingId;
      }

      id = R.id.stepSpin1;
      ProgressBar stepSpin1 = ViewBindings.findChildViewById(rootView, id);
      if (stepSpin1 == null) {
        break missingId;
      }

      id = R.id.stepSpin2;
      ProgressBar stepSpin2 = ViewBindings.findChildViewById(rootView, id);
      if (stepSpin2 == null) {
        break missingId;
      }

      id = R.id.stepSpin3;
      ProgressBar stepSpin3 = ViewBindings.findChildViewById(rootView, id);
      if (stepSpin3 == null) {
        break missingId;
      }

      id = R.id.stepText1;
      TextView stepText1 = ViewBindings.findChildViewById(rootView, id);
      if (stepText1 == null) {
        break missingId;
      }

      id = R.id.stepText2;
      TextView stepText2 = ViewBindings.findChildViewById(rootView, id);
      if (stepText2 == null) {
        break missingId;
      }

      id = R.id.stepText3;
      TextView stepText3 = ViewBindings.findChildViewById(rootView, id);
      if (stepText3 == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout root; the argument order must match the private
      // constructor.
      return new ActivitySetupBinding((LinearLayout) rootView, setupBar, setupDetail, setupError,
          setupHint, setupRetry, setupSubtitle, setupViewLog, stepIcon1, stepIcon2, stepIcon3,
          stepSpin1, stepSpin2, stepSpin3, stepText1, stepText2, stepText3);
    }
    // getResourceName gives the package-qualified name, of the form package:id/entry, so the
    // message identifies the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

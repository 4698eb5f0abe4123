/*
 * Binds the status screen layout: a ScrollView root holding ten TextViews and three
 * MaterialButtons, each found by ID. Both inflate overloads end in bind, which checks the children
 * in alphabetical order of field name. It builds the binding only if all thirteen are present;
 * otherwise it throws a NullPointerException carrying the resource name of the first one not
 * found. The root stays private and is reached through getRoot.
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

import com.google.android.material.button.MaterialButton;

public final class ActivityStatusBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView statusBattery;

  @NonNull
  public final TextView statusBatteryHint;

  @NonNull
  public final MaterialButton statusBtnBattery;

  @NonNull
  public final MaterialButton statusBtnLog;

  @NonNull
  public final MaterialButton statusBtnRestart;

  @NonNull
  public final TextView statusDataDir;

  @NonNull
  public final TextView statusDsh;

  @NonNull
  public final TextView statusNode;

  @NonNull
  public final TextView statusPanel;

  @NonNull
  public final TextView statusRunner;

  @NonNull
  public final TextView statusRunnerIssue;

  @NonNull
  public final TextView statusService;

  @NonNull
  public final TextView statusVersion;

  /**
   * Private, so instances exist only after bind found every child; parameter order must stay in
   * line with the fields and with the argument list in bind when views are added or removed.
   */
  private ActivityStatusBinding(@NonNull ScrollView rootView, @NonNull TextView statusBattery,
      @NonNull TextView statusBatteryHint, @NonNull MaterialButton statusBtnBattery,
      @NonNull MaterialButton statusBtnLog, @NonNull MaterialButton statusBtnRestart,
      @NonNull TextView statusDataDir, @NonNull TextView statusDsh, @NonNull TextView statusNode,
      @NonNull TextView statusPanel, @NonNull TextView statusRunner,
      @NonNull TextView statusRunnerIssue, @NonNull TextView statusService,
      @NonNull TextView statusVersion) {
    this.rootView = rootView;
    this.statusBattery = statusBattery;
    this.statusBatteryHint = statusBatteryHint;
    this.statusBtnBattery = statusBtnBattery;
    this.statusBtnLog = statusBtnLog;
    this.statusBtnRestart = statusBtnRestart;
    this.statusDataDir = statusDataDir;
    this.statusDsh = statusDsh;
    this.statusNode = statusNode;
    this.statusPanel = statusPanel;
    this.statusRunner = statusRunner;
    this.statusRunnerIssue = statusRunnerIssue;
    this.statusService = statusService;
    this.statusVersion = statusVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attaching is done below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStatusBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    // Any failed lookup breaks out of this block to the error path after it, skipping the
    // constructor; the block itself always ends in return.
    missingId: {
      // id is set before each lookup so that after a break it names the view not found; e.g. if
      // only statusRunnerIssue is absent, the ten lookups before it succeed, id is left as
      // R.id.statusRunnerIssue, and the two after it never run.
      id = R.id.statusBattery;
      TextView statusBattery = ViewBindings.findChildViewById(rootView, id);
      if (statusBattery == null) {
        break missingId;
      }

      id = R.id.statusBatteryHint;
      TextView statusBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (statusBatteryHint == null) {
        break missingId;
      }

      id = R.id.statusBtnBattery;
      // The cast to MaterialButton happens on assignment, so a view of another class under this ID
      // throws ClassCastException instead of taking the break.
      MaterialButton statusBtnBattery = ViewBindings.findChildViewById(rootView, id);
      if (statusBtnBattery == null) {
        break missingId;
      }

      id = R.id.statusBtnLog;
      MaterialButton statusBtnLog = ViewBindings.findChildViewById(rootView, id);
      if (statusBtnLog == null) {
        break missingId;
      }

      id = R.id.statusBtnRestart;
      MaterialButton statusBtnRestart = ViewBindings.findChildViewById(rootView, id);
      if (statusBtnRestart == null) {
        break missingId;
      }

      id = R.id.statusDataDir;
      TextView statusDataDir = ViewBindings.findChildViewById(rootView, id);
      if (statusDataDir == null) {
        break missingId;
      }

      id = R.id.statusDsh;
      TextView statusDsh = ViewBindings.findChildViewById(rootView, id);
      if (statusDsh == null) {
        break missingId;
      }

      id = R.id.statusNode;
      TextView statusNode = ViewBindings.findChildViewById(rootView, id);
      if (statusNode == null) {
        break missingId;
      }

      id = R.id.statusPanel;
      TextView statusPanel = ViewBindings.findChildViewById(rootView, id);
      if (statusPanel == null) {
        break missingId;
      }

      id = R.id.statusRunner;
      TextView statusRunner = ViewBindings.findChildViewById(rootView, id);
      if (statusRunner == null) {
        break missingId;
      }

      id = R.id.statusRunnerIssue;
      TextView statusRunnerIssue = ViewBindings.findChildViewById(rootView, id);
      if (statusRunnerIssue == null) {
        break missingId;
      }

      id = R.id.statusService;
      TextView statusService = ViewBindings.findChildViewById(rootView, id);
      if (statusService == null) {
        break missingId;
      }

      id = R.id.statusVersion;
      TextView statusVersion = ViewBindings.findChildViewById(rootView, id);
      if (statusVersion == null) {
        break missingId;
      }

      // The root cast assumes a ScrollView root; the argument order must match the private
      // constructor.
      return new ActivityStatusBinding((ScrollView) rootView, statusBattery, statusBatteryHint,
          statusBtnBattery, statusBtnLog, statusBtnRestart, statusDataDir, statusDsh, statusNode,
          statusPanel, statusRunner, statusRunnerIssue, statusService, statusVersion);
    }
    // getResourceName turns the numeric id into its package-qualified name, so the message points
    // at the exact view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wires MainActivity's annotated view fields to the views in a source view, and sends clicks on
 * twelve of them to the single target.onNavClick handler, which has to tell them apart by the
 * clicked view's id. The constructor finds every view with ButterKnife's required lookups, so a
 * layout missing any id fails at once. It keeps a private reference to each clickable view so that
 * unbind can later detach the listeners. unbind then clears the target's fields and listeners; it
 * may run only once per binding.
 */
package com.garralin.landprotect_cq.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garralin.landprotect_cq.R;

/**
 * Generated-style binder for MainActivity. Only the constructors fill fields, and only unbind
 * clears them.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Points to the activity while bound. unbind sets it to null and uses that null to detect a
   * second call.
   */
  private MainActivity target;

  /**
   * Each of these fields holds a view that got a click listener. They are kept apart from the
   * target's fields so unbind can still remove the listeners after those fields are nulled.
   */
  private View scanClick;
  private View navHomeClick;
  private View navReportClick;
  private View navSearchClick;
  private View navWorkClick;
  private View navTaskClick;
  private View navMineClick;
  private View navConfigTaskClick;
  private View navTeamClick;
  private View navPatrolTimeClick;
  private View navPatrolStartClick;
  private View navBottomReportStartClick;

  /**
   * Searches the window's decor view. It can only find the views once the activity's content view
   * is in place; otherwise the first required lookup throws.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup uses a required variant, which throws when an id is absent. The quoted text names
   * the field and method for that error message.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.topView = Utils.findRequiredView(source, R.id.main_top, "field 'topView'");
    target.tvSearchKey = Utils.findRequiredViewAsType(source, R.id.main_top_searchkey, "field 'tvSearchKey'", TextView.class);
    View view;
    // main_top_scan is both a field and a click source. castView checks that it really is an
    // ImageView before assigning it.
    view = Utils.findRequiredView(source, R.id.main_top_scan, "field 'ivScan' and method 'onNavClick'");
    target.ivScan = Utils.castView(view, R.id.main_top_scan, "field 'ivScan'", ImageView.class);
    scanClick = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // handled and re-enabled. Two fast taps on any of these views therefore give a single
    // onNavClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    target.jfView = Utils.findRequiredView(source, R.id.main_top_jf, "field 'jfView'");
    target.tvJf = Utils.findRequiredViewAsType(source, R.id.main_top_jf_tv, "field 'tvJf'", TextView.class);
    target.bottomView = Utils.findRequiredView(source, R.id.activity_main_bottom, "field 'bottomView'");
    view = Utils.findRequiredView(source, R.id.nav_home, "field 'navHomeView' and method 'onNavClick'");
    target.navHomeView = view;
    navHomeClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_report, "field 'navReportView' and method 'onNavClick'");
    target.navReportView = view;
    navReportClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_search, "field 'navSearchView' and method 'onNavClick'");
    target.navSearchView = view;
    navSearchClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_work, "field 'navWorkView' and method 'onNavClick'");
    target.navWorkView = view;
    navWorkClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_task, "field 'navTaskView' and method 'onNavClick'");
    target.navTaskView = view;
    navTaskClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_top_mine, "field 'navMineView' and method 'onNavClick'");
    target.navMineView = view;
    navMineClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_config_task, "field 'navConfigTask' and method 'onNavClick'");
    target.navConfigTask = view;
    navConfigTaskClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_team, "field 'navTeam' and method 'onNavClick'");
    target.navTeam = view;
    navTeamClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    // navHasPatrol and navPatrol are only bound, with no listener. For that reason they do not
    // appear in unbind's listener cleanup.
    target.navHasPatrol = Utils.findRequiredView(source, R.id.nav_has_patrol, "field 'navHasPatrol'");
    target.navPatrol = Utils.findRequiredView(source, R.id.nav_patrol, "field 'navPatrol'");
    view = Utils.findRequiredView(source, R.id.nav_patrol_time, "field 'navPatrolTime' and method 'onNavClick'");
    target.navPatrolTime = view;
    navPatrolTimeClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    target.navPatrolTimeTV = Utils.findRequiredViewAsType(source, R.id.nav_patrol_time_tv, "field 'navPatrolTimeTV'", TextView.class);
    view = Utils.findRequiredView(source, R.id.nav_patrol_start, "field 'navPatrolStart' and method 'onNavClick'");
    target.navPatrolStart = view;
    navPatrolStartClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    // navHasReport and navBottomReport are also bound without listeners. Only navBottomReportStart
    // in this group forwards clicks.
    target.navHasReport = Utils.findRequiredView(source, R.id.nav_has_report, "field 'navHasReport'");
    target.navBottomReport = Utils.findRequiredView(source, R.id.nav_bottom_report, "field 'navBottomReport'");
    view = Utils.findRequiredView(source, R.id.nav_bottom_report_start, "field 'navBottomReportStart' and method 'onNavClick'");
    target.navBottomReportStart = view;
    navBottomReportStartClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavClick(p0);
      }
    });
    // The last two bindings are typed lookups, so a view of the wrong class fails here instead of
    // at its first use.
    target.appFrame = Utils.findRequiredViewAsType(source, R.id.appframe, "field 'appFrame'", FrameLayout.class);
    target.tvMsgNum = Utils.findRequiredViewAsType(source, R.id.tv_msg_num, "field 'tvMsgNum'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copying target to a local and nulling the field first makes any later unbind call throw
    // "Bindings already cleared."
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field the constructor assigned lets the activity drop its view references.
    target.topView = null;
    target.tvSearchKey = null;
    target.ivScan = null;
    target.jfView = null;
    target.tvJf = null;
    target.bottomView = null;
    target.navHomeView = null;
    target.navReportView = null;
    target.navSearchView = null;
    target.navWorkView = null;
    target.navTaskView = null;
    target.navMineView = null;
    target.navConfigTask = null;
    target.navTeam = null;
    target.navHasPatrol = null;
    target.navPatrol = null;
    target.navPatrolTime = null;
    target.navPatrolTimeTV = null;
    target.navPatrolStart = null;
    target.navHasReport = null;
    target.navBottomReport = null;
    target.navBottomReportStart = null;
    target.appFrame = null;
    target.tvMsgNum = null;

    // The constructor either stored all twelve click views or threw, so none of these references
    // is null when unbind gets this far.
    scanClick.setOnClickListener(null);
    scanClick = null;
    navHomeClick.setOnClickListener(null);
    navHomeClick = null;
    navReportClick.setOnClickListener(null);
    navReportClick = null;
    navSearchClick.setOnClickListener(null);
    navSearchClick = null;
    navWorkClick.setOnClickListener(null);
    navWorkClick = null;
    navTaskClick.setOnClickListener(null);
    navTaskClick = null;
    navMineClick.setOnClickListener(null);
    navMineClick = null;
    navConfigTaskClick.setOnClickListener(null);
    navConfigTaskClick = null;
    navTeamClick.setOnClickListener(null);
    navTeamClick = null;
    navPatrolTimeClick.setOnClickListener(null);
    navPatrolTimeClick = null;
    navPatrolStartClick.setOnClickListener(null);
    navPatrolStartClick = null;
    navBottomReportStartClick.setOnClickListener(null);
    navBottomReportStartClick = null;
  }
}

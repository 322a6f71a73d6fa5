/*
 * Connects CloudHomeFragment's three buttons to its onClick. The constructor looks up each view by
 * id under the given root, keeps a reference to it and sets a debouncing listener that forwards
 * the click. unbind works once per binding: it clears the target, removes each listener and drops
 * each view reference.
 */
package com.garralin.cloudquery2.ui.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garralin.cloudquery2.R;

public class CloudHomeFragment_ViewBinding implements Unbinder {
  private CloudHomeFragment target;

  private View cloudsearchDrawSelf;

  private View cloudsearchHistory;

  private View cloudsearchInstruction;

  public CloudHomeFragment_ViewBinding(final CloudHomeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing under source, and its message names the
    // method that needed the view.
    view = Utils.findRequiredView(source, R.id.cloudsearch_draw_self, "method 'onClick'");
    cloudsearchDrawSelf = view;
    // ButterKnife's debouncing listener drops a click that arrives right after one it has just
    // handled, so a fast double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cloudsearch_history, "method 'onClick'");
    cloudsearchHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cloudsearch_instruction, "method 'onClick'");
    cloudsearchInstruction = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target is nulled on the first call, so a second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    cloudsearchDrawSelf.setOnClickListener(null);
    cloudsearchDrawSelf = null;
    cloudsearchHistory.setOnClickListener(null);
    cloudsearchHistory = null;
    cloudsearchInstruction.setOnClickListener(null);
    cloudsearchInstruction = null;
  }
}

/*
 * Wires a NewAddCloudFragment to its inflated layout: the constructor looks up each required view
 * under the given root, stores some of them in the fragment's fields, and attaches debounced click
 * listeners that forward to the fragment's onClick or OnMoveClick handlers. Every view that gets a
 * listener is also kept in a private field of this binding, so unbind can detach those listeners
 * later. unbind must be called at most once; it clears the fragment's view fields, detaches every
 * listener and drops this binding's own references.
 */
package com.garralin.cloudquery2.ui.fragment;

import android.view.TextureView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garralin.cloudquery2.R;

public class NewAddCloudFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; set to null by unbind, which is how a second unbind call is
   * detected.
   */
  private NewAddCloudFragment target;

  /**
   * Lookups use findRequiredView, which throws if an id is absent from source; the quoted
   * description names the field or method in that error, so a layout missing any of these ids
   * fails here rather than later with a null field.
   */
  public NewAddCloudFragment_ViewBinding(final NewAddCloudFragment target, View source) {
    this.target = target;

    target.tipView = Utils.findRequiredView(source, R.id.new_cloud_tip, "field 'tipView'");
    target.tipView2 = Utils.findRequiredView(source, R.id.new_cloud_tip2, "field 'tipView2'");
    target.moveView = Utils.findRequiredView(source, R.id.ly_view_move, "field 'moveView'");
    // One local is reused for every lookup that also needs a listener, because each view is stored
    // in a field before the next lookup overwrites it.
    View view;
    view = Utils.findRequiredView(source, R.id.iv_stand_point, "field 'standPointView' and method 'onClick'");
    target.standPointView = view;
    // Kept in a binding field as well as in the fragment, so unbind can still reach the view to
    // remove its listener after the fragment's field is cleared.
    ivStandPoint = view;
    // The anonymous listener captures the final target, so it calls that fragment directly; the
    // debouncing base class suppresses rapid repeated clicks before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All of these views share one handler, so the fragment's onClick must tell them apart by
        // the view passed in.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_input_coord_group, "field 'inputCoordView' and method 'onClick'");
    target.inputCoordView = view;
    ivInputCoordGroup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_cloud_iv_layer, "field 'layerSwitchView' and method 'onClick'");
    target.layerSwitchView = view;
    newCloudIvLayer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_adjust, "field 'adjustView' and method 'onClick'");
    target.adjustView = view;
    ivAdjust = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.pointView = Utils.findRequiredView(source, R.id.new_cloud_point_center_iv, "field 'pointView'");
    target.viewLayout = Utils.findRequiredView(source, R.id.video_layout, "field 'viewLayout'");
    target.closeView = Utils.findRequiredView(source, R.id.tv_close, "field 'closeView'");
    target.restartView = Utils.findRequiredView(source, R.id.tv_restart, "field 'restartView'");
    target.videoPlayer = Utils.findRequiredViewAsType(source, R.id.video_player, "field 'videoPlayer'", TextureView.class);
    // This view has no fragment field, only a click binding, so the binding's own field is the
    // only reference kept to it.
    view = Utils.findRequiredView(source, R.id.new_cloud_btn_send, "method 'onClick'");
    newCloudBtnSend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_cloud_iv_revoke, "method 'onClick'");
    newCloudIvRevoke = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_cloud_iv_multipolygon, "method 'onClick'");
    newCloudIvMultipolygon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_cloud_tip_close_iv, "method 'onClick'");
    newCloudTipCloseIv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_cloud_tip_close_iv2, "method 'onClick'");
    newCloudTipCloseIv2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cloud_map_iv_locate_myarea, "method 'onClick'");
    cloudMapIvLocateMyarea = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cloud_map_iv_locate, "method 'onClick'");
    cloudMapIvLocate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_title_back, "method 'onClick'");
    addTitleBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The five move controls route to OnMoveClick instead of onClick, a separate handler that must
    // distinguish top, bottom, left, right and close by the clicked view.
    view = Utils.findRequiredView(source, R.id.iv_move_top, "method 'OnMoveClick'");
    ivMoveTop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnMoveClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_move_bottom, "method 'OnMoveClick'");
    ivMoveBottom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnMoveClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_move_left, "method 'OnMoveClick'");
    ivMoveLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnMoveClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_move_right, "method 'OnMoveClick'");
    ivMoveRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnMoveClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_move_close, "method 'OnMoveClick'");
    ivMoveClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnMoveClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copies the target into a local before clearing the field, so the rest of the method can
    // still reach the fragment.
    NewAddCloudFragment target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the fragment's view fields so it holds no references to views once the binding is
    // released.
    target.tipView = null;
    target.tipView2 = null;
    target.moveView = null;
    target.standPointView = null;
    target.inputCoordView = null;
    target.layerSwitchView = null;
    target.adjustView = null;
    target.pointView = null;
    target.viewLayout = null;
    target.closeView = null;
    target.restartView = null;
    target.videoPlayer = null;

    // Removing each listener stops clicks from reaching a fragment whose views have already been
    // released, since every listener holds the captured target.
    ivStandPoint.setOnClickListener(null);
    ivStandPoint = null;
    ivInputCoordGroup.setOnClickListener(null);
    ivInputCoordGroup = null;
    newCloudIvLayer.setOnClickListener(null);
    newCloudIvLayer = null;
    ivAdjust.setOnClickListener(null);
    ivAdjust = null;
    newCloudBtnSend.setOnClickListener(null);
    newCloudBtnSend = null;
    newCloudIvRevoke.setOnClickListener(null);
    newCloudIvRevoke = null;
    newCloudIvMultipolygon.setOnClickListener(null);
    newCloudIvMultipolygon = null;
    newCloudTipCloseIv.setOnClickListener(null);
    newCloudTipCloseIv = null;
    newCloudTipCloseIv2.setOnClickListener(null);
    newCloudTipCloseIv2 = null;
    cloudMapIvLocateMyarea.setOnClickListener(null);
    cloudMapIvLocateMyarea = null;
    cloudMapIvLocate.setOnClickListener(null);
    cloudMapIvLocate = null;
    addTitleBack.setOnClickListener(null);
    addTitleBack = null;
    ivMoveTop.setOnClickListener(null);
    ivMoveTop = null;
    ivMoveBottom.setOnClickListener(null);
    ivMoveBottom = null;
    ivMoveLeft.setOnClickListener(null);
    ivMoveLeft = null;
    ivMoveRight.setOnClickListener(null);
    ivMoveRight = null;
    ivMoveClose.setOnClickListener(null);
    ivMoveClose = null;
  }

  /**
   * Views that received a click listener in the constructor, held only so unbind can detach those
   * listeners.
   */
  private View ivStandPoint;

  private View ivInputCoordGroup;

  private View newCloudIvLayer;

  private View ivAdjust;

  private View newCloudBtnSend;

  private View newCloudIvRevoke;

  private View newCloudIvMultipolygon;

  private View newCloudTipCloseIv;

  private View newCloudTipCloseIv2;

  private View cloudMapIvLocateMyarea;

  private View cloudMapIvLocate;

  private View addTitleBack;

  private View ivMoveTop;

  private View ivMoveBottom;

  private View ivMoveLeft;

  private View ivMoveRight;

  private View ivMoveClose;
}

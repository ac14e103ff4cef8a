/*
 * Shows the picture of a picture form item and routes its touch gestures. A drag is turned into
 * scroll amounts for the run control. Throws, lifts and cancels are passed on to the run control
 * unchanged. A single tap first asks for storage permission and then binds the picture item to a
 * popup through the hosting context. The picture is drawn through AppSettings only while it has
 * been made visible.
 */
package com.garvalio.forms.views;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.garvalio.activities.BaseActivity;
import com.garvalio.async.PermissionCallback;
import com.garvalio.common.AppSettings;
import com.garvalio.common.GestureHandler;
import com.garvalio.entry.FormItemPicture;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.popup.PopupView;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class FormPictureView extends ImageView implements GestureHandler.Listener {
	FormRunControlView runControl;
	private FormItemPicture formItemPicture;
	private String itemName;
	private boolean showPicture;
	/**
	 * Position seen at the last DOWN or MOVE, used as the baseline for the next MOVE delta.
	 */
	private float lastX, lastY;

	public FormPictureView(final Context context, FormRunControlView runControl, String name,
			FormItemPicture formItemPicture) {
		super(context);
		new GestureHandler(this);
		this.runControl = runControl;
		this.formItemPicture = formItemPicture;
		this.itemName = name;
	}

	@Override
	public boolean shouldHandleTouch(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onGesture(GestureHandler.Gesture gesture, float startX, float endX) {
		switch(gesture) {
			case DOWN:
				lastX = startX;
				// The second coordinate, passed as endX, is tracked as the vertical position
				// throughout this method.
				lastY = endX;
				return true;
			case MOVE:
				// Deltas are old minus new, so a finger moving left gives a positive dx; for
				// example lastX 100 and startX 90 give dx 10, which becomes SCROLL_LEFT.
				float dx = lastX - startX;
				float dy = lastY - endX;
				lastX = startX;
				lastY = endX;
				// Vertical movement is handed to the run control before horizontal movement
				if (dy < 0) {
					// The value returned by consumeScroll is added to the new position, so the
					// next delta is measured from that shifted baseline.
					lastY = endX + runControl.consumeScroll(GestureHandler.Gesture.SCROLL_DOWN, dy);
					return true;
				} else if (dy > 0) {
					lastY = endX + runControl.consumeScroll(GestureHandler.Gesture.SCROLL_UP, dy);
					return true;
				} if (dx < 0) {
					lastX = startX + runControl.consumeScroll(GestureHandler.Gesture.SCROLL_RIGHT, dx);
					return true;
				} else if (dx > 0) {
					lastX = startX + runControl.consumeScroll(GestureHandler.Gesture.SCROLL_LEFT, dx);
					return true;
				}
				// No movement on either axis leaves the MOVE unhandled.
				return false;
			case THROW_LEFT:
			case THROW_RIGHT:
			case THROW_UP:
			case THROW_DOWN:
			case UP:
			case CANCEL:
				runControl.onGesture(gesture, startX, endX);
				return true;
			case SINGLETAP:
				// The context is captured here so the permission callback can use it after this
				// method has returned.
				final Context context = getContext();
				((BaseActivity)getContext()).ensurePermissionForView(FormPictureView.this,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						"Picture Field needs access to Storage")
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new PermissionCallback<Boolean>() {
							@Override
							public void onResult(Boolean aBoolean) {
								// The popup is bound only when permission is granted; the result
								// is observed on the main thread, so binding happens there.
								if (aBoolean) {
									((PopupView.Binder) context).bind(formItemPicture, FormPictureView.this);
								}
							}
						});
				return true;
			// Scroll gestures are claimed but cause no action here; scrolling is driven from MOVE.
			case SCROLL_LEFT:
			case SCROLL_RIGHT:
				return true;
			case SCROLL_UP:
			case SCROLL_DOWN:
				return true;
		}
		return false;
	}

	public void setPictureVisible(boolean show) {
		showPicture = show;
		// invalidate forces onDraw to run again, so the new visibility shows at once.
		invalidate();
	}

	public FormItemPicture getFormItemPicture() {
		return formItemPicture;
	}

	public String getName() {
		return itemName;
	}

	public String getPictureDir() {
		return formItemPicture.getPictureDir();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showPicture) {
			AppSettings.getInstance().drawPicture(canvas, this);
		}
	}
}

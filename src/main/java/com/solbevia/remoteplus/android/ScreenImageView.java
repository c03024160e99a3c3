/*
 * Draws the device skin, the remote screen bitmap and a loading image, and maps taps onto skin
 * buttons. ScreenActivity hands it a DeviceSkinView through setFront and a Display through
 * setScreen. updateLayout scales and centres the skin and computes screenRect, into which onDraw
 * stretches the screen bitmap. updateLayout runs on every layout pass and needs setFront to have
 * been called before.
 */
package com.solbevia.remoteplus.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.storage.SettingsBase;
import app.skin.layout.DeviceSkinView;
import app.ui.widget.Button2;
import app.ui.widget.Display;

import remoteplus.android.R;

public class ScreenImageView extends ImageView {

	private DeviceSkinView frame;
	private Display screenData;
	private Bitmap screenBitmap;
	private final Paint bitmapPaint = new Paint();
	private final Paint outlinePaint = new Paint();
	private float offsetX = 0;
	private float offsetY = 0;
	private Rect sourceRect;
	private Rect screenRect;
	private boolean loading = true;
	private final Bitmap loadingBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.loading_1);

	public ScreenImageView(Context context) {
		super(context);
		sourceRect = new Rect();
		screenRect = new Rect();
	}

	public ScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sourceRect = new Rect();
		screenRect = new Rect();
	}

	public ScreenImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sourceRect = new Rect();
		screenRect = new Rect();
	}

	/**
	 * Uses the smaller ratio so the skin fits both ways. Example: width 1080 over base height 540
	 * gives 2.0, height 1920 over base width 1200 gives 1.6, so scale is 1.6. The offsets then
	 * centre the scaled skin, and screenRect adds the skin's screen offset.
	 */
	public void updateLayout() {
		float scaleX = (float) this.getWidth() / frame.getBaseHeight();
		float scaleY = (float) this.getHeight() / frame.getBaseWidth();
		float scale;
		if (scaleX > scaleY) {
			scale = scaleY;
		} else {
			scale = scaleX;
		}
		frame.setScale(scale);
		offsetX = (this.getWidth() - frame.getHeight()) / 2;
		offsetY = (this.getHeight() - frame.getWidth()) / 2;
		int screenX = (int) (offsetX + frame.getOffsetX());
		int screenY = (int) (offsetY + frame.getOffsetY());
		int screenMaxX = (int) (offsetX + frame.getOffsetX() + frame.getButtonHeight());
		int screenMaxY = (int) (offsetY + frame.getOffsetY() + frame.getButtonWidth());
		screenRect = new Rect(screenX, screenY, screenMaxX, screenMaxY);
	}

	/**
	 * Turns off keyboard selection, then converts view coordinates to skin coordinates by removing
	 * the centring offsets. A hit notifies the button's listeners and highlights it.
	 */
	public boolean handleTap(float x, float y) {
		frame.setSelectionActive(false);
		Button2 button = frame.findButtonAt((int) (x - offsetX), (int) (y - offsetY));
		if (button != null) {
			button.notifyListeners();
			frame.setSelected(button);
			return true;
		}
		return false;
	}

	public Rect getScreen() {
		return screenRect;
	}

	@Override
	public void onDraw(Canvas c) {
		if (frame != null) {
			frame.draw(c, (int) offsetX, (int) offsetY);
		}
		if (screenData != null) {
			// Pixels are copied into the bitmap on each draw, with the display width as stride.
			screenBitmap.setPixels(screenData.getPixels(), 0, screenData.getWidth(), 0, 0, screenData.getWidth(), screenData.getHeight());
			// For computers 11 and 1 the screen gets a white margin 2 px wide with a black 1 px edge.
			if (screenData.getComputer() == 11 || screenData.getComputer() == 1) {
				final float x1 = offsetX + frame.getOffsetX() - 2;
				final float y1 = offsetY + frame.getOffsetY() - 2;
				final float x2 = x1 + frame.getButtonHeight() + 4;
				final float y2 = y1 + frame.getButtonWidth() + 4;
				c.drawRect(x1 - 1, y1, x2 + 1, y2, outlinePaint);
				c.drawRect(x1, y1 - 1, x2, y2 + 1, outlinePaint);
				c.drawRect(x1, y1, x2, y2, bitmapPaint);
			}
			// A copy of the bitmap is scaled from sourceRect to screenRect, filtered when
			// scale_screen was set.
			c.drawBitmap(Bitmap.createBitmap(screenBitmap), sourceRect, screenRect, bitmapPaint);
		}
		// Drawn last and centred, so it covers skin and screen while loading.
		if (loading && loadingBitmap != null) {
			int loadingX = (this.getWidth() - loadingBitmap.getWidth()) / 2;
			int loadingY = (this.getHeight() - loadingBitmap.getHeight()) / 2;
			c.drawBitmap(loadingBitmap, loadingX, loadingY, outlinePaint);
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		updateLayout();
	}

	public void setFront(DeviceSkinView frame) {
		this.frame = frame;
		setBackgroundColor(frame.getPixelColor());
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setScreen(Display screen) {
		this.screenData = screen;
		screenBitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Both rects start as the full bitmap; the next updateLayout replaces screenRect with the
		// screen area on the skin.
		sourceRect = screenRect = new Rect(0, 0, screenBitmap.getWidth(), screenBitmap.getHeight());
		bitmapPaint.setColor(Color.WHITE);
		outlinePaint.setColor(Color.BLACK);
		if (SettingsBase.getBoolean("scale_screen")) {
			bitmapPaint.setFilterBitmap(true);
		}
	}
}

/*
 * Renders a remote-control skin as a keypad. It decodes a device front image, lays fixed button
 * rectangles over it, and paints it with the selected rectangle outlined. The integer layoutType
 * picks one of three families (1 and 11, 15, anything else), and getLayoutX, getLayoutY,
 * addSpecialButtons and selectFrontImage all group it the same way. For some families the screen
 * orientation picks a second set of coordinates and images. updateMetrics scales the bitmap that
 * createButtons decoded, so that order is needed, and draw paints nothing until updateMetrics has
 * produced scaledBitmap.
 */
package app.skin.layout;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.storage.SettingsBase;
import app.ui.widget.Button2;
import app.ui.widget.Keypad;

import com.solbevia.remoteplus.android.DeviceImages;
import com.solbevia.remoteplus.android.RemotePlusApp;

import remoteplus.android.R;

public class DeviceSkinView extends Keypad
{
	/**
	 * Stroke paint for the outline around the selected button, set up once in the constructor and
	 * used only by draw.
	 */
	private final Paint borderPaint;
	/**
	 * Image decoded at its resource size, and the source of the base dimensions and of
	 * getPixelColor.
	 */
	private Bitmap baseBitmap;
	/**
	 * Copy sized to the view that draw paints. It is null until updateMetrics runs, and it is the
	 * same object as baseBitmap when scale is 1.
	 */
	private Bitmap scaledBitmap;

    public DeviceSkinView(final int layoutType, final int layoutVariant, final int mode)
    {
        super(layoutType, layoutVariant, mode);
        baseScale = 2.0F;

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFE87A06);
    }

	/**
	 * Returns 0 until an image is decoded. After that the bitmap height is reported as the width,
	 * the same axis swap that getBaseHeight and updateMetrics use.
	 */
	@Override
	public int getBaseWidth()
	{
		int ret = 0;
		if (baseBitmap != null) ret = baseBitmap.getHeight();
		return ret;
	}

	@Override
	public int getBaseHeight()
	{
		int ret = 0;
		if (baseBitmap != null) ret = baseBitmap.getWidth();
		return ret;
	}

	@Override
	protected int getLayoutX()
	{
		// The switch overwrites this initial value on every path. Types 1 and 11 give 228, type 15
		// gives 144 in landscape or 148 otherwise, and any other type gives 240.
		int ret = 240;
		switch (layoutType)
		{
		case 1:
		case 11:
			ret = 228;
			break;

		case 15:
			ret = ((RemotePlusApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 144 : 148);
			break;

		default:
			ret = 240;
			break;
		}

		return ret;
	}

	@Override
	protected int getLayoutY()
	{
		// Types 1 and 11 give 47, type 15 gives 79 in landscape or 75 otherwise, and other types
		// give 128. For example, type 15 in portrait is placed at (148, 75).
		int ret = 47;
		switch (layoutType)
		{
		case 1:
		case 11:
			ret = 47;
			break;

		case 15:
			ret = ((RemotePlusApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 79 : 75);
			break;

		default:
			ret = 128;
			break;
		}

		return ret;
	}

    @Override
	protected void addSpecialButtons()
	{
        // Groups layoutType the same way as selectFrontImage, so the rectangles added belong to
        // the same family as the chosen image.
        switch (layoutType)
        {
        case 1:
        case 11:
            addSiriusButtons();
            break;

        case 15:
            addCygnusButtons();
            break;

        default:
            addOrionButtons();
            break;
        }
	}

	@Override
	protected void createButtons()
	{
		// Decodes the front image chosen by selectFrontImage with dithering turned off. It adds no
		// buttons itself.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		
		// decodeResource returns null when the resource cannot be decoded. That leaves both base
		// sizes at 0 and getPixelColor on its fallback.
		baseBitmap = BitmapFactory.decodeResource(RemotePlusApp.getAppContext().getResources(), selectFrontImage(), options);
	}

	@Override
	protected void updateMetrics()
	{
		// At scale 1 the decoded bitmap is shared rather than copied. Otherwise a filtered copy is
		// made at the view size, with getHeight() passed as the new width and getWidth() as the
		// new height.
		scaledBitmap = ((scale == 1) ? baseBitmap : Bitmap.createScaledBitmap(baseBitmap, getHeight(), getWidth(), true));
	}

	public int getPixelColor()
	{
		// Samples the top-left pixel of the unscaled image, or returns a fixed fallback colour
		// before any image is decoded.
		return baseBitmap == null ? 0xFFA7CAEB : baseBitmap.getPixel(0, 0);
	}

	// Button areas: left, top, right, bottom, key code
	private void addOrionButtons()
	{
		// Orientation is read at the time of this call. Landscape and portrait each add 25
		// rectangles with the same key codes in different places.
		boolean portrait = (RemotePlusApp.getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        if (!portrait)
        {
			buttons.addElement(new Button2(500, 20, 550, 70, 64));
			buttons.addElement(new Button2(569, 20, 620, 70, 65));
			buttons.addElement(new Button2(500, 90, 550, 140, 66));
			buttons.addElement(new Button2(569, 90, 620, 140, 67));
			buttons.addElement(new Button2(500, 160, 550, 210, 68));
			buttons.addElement(new Button2(569, 160, 620, 210, 69));
			buttons.addElement(new Button2(264, 301, 314, 358, 80));
			buttons.addElement(new Button2(363, 301, 413, 358, 81));
			// Keys 17 to 21 form a cross around the centre key 21, with 19 above, 20 below, 17 to
			// the left and 18 to the right.
			buttons.addElement(new Button2(510, 231, 573, 287, 19));
			buttons.addElement(new Button2(510, 354, 573, 410, 20));
			buttons.addElement(new Button2(575, 289, 630, 353, 18));
			buttons.addElement(new Button2(452, 289, 508, 353, 17));
			buttons.addElement(new Button2(510, 289, 573, 353, 21));
			buttons.addElement(new Button2(29, 266, 71, 308, 49));
			buttons.addElement(new Button2(80, 266, 122, 308, 50));
			buttons.addElement(new Button2(132, 266, 173, 308, 51));
			buttons.addElement(new Button2(183, 266, 225, 308, 52));
			buttons.addElement(new Button2(29, 317, 71, 359, 53));
			buttons.addElement(new Button2(80, 317, 122, 359, 54));
			buttons.addElement(new Button2(132, 317, 173, 359, 55));
			buttons.addElement(new Button2(183, 317, 225, 359, 56));
			buttons.addElement(new Button2(29, 368, 71, 410, 22));
			buttons.addElement(new Button2(80, 368, 122, 410, 57));
			buttons.addElement(new Button2(132, 368, 173, 410, 48));
			buttons.addElement(new Button2(183, 368, 225, 410, 46));
        }
        else
        {
			buttons.addElement(new Button2(15, 260, 65, 310, 64));
			buttons.addElement(new Button2(95, 260, 145, 310, 65));
			buttons.addElement(new Button2(175, 260, 225, 310, 66));
			buttons.addElement(new Button2(255, 260, 305, 310, 67));
			buttons.addElement(new Button2(335, 260, 385, 310, 68));
			buttons.addElement(new Button2(415, 260, 465, 310, 69));
			buttons.addElement(new Button2(233, 338, 282, 395, 80));
			buttons.addElement(new Button2(410, 338, 460, 395, 81));
			buttons.addElement(new Button2(315, 391, 379, 447, 19));
			buttons.addElement(new Button2(315, 514, 379, 570, 20));
			buttons.addElement(new Button2(381, 449, 436, 513, 18));
			buttons.addElement(new Button2(258, 449, 314, 513, 17));
			buttons.addElement(new Button2(315, 449, 379, 513, 21));
			// Portrait stacks keys 49 to 57, 22, 48 and 46 in three columns of four rows, where
			// landscape uses four columns of three rows.
			buttons.addElement(new Button2(20, 321, 73, 375, 49));
			buttons.addElement(new Button2(85, 321, 138, 375, 50));
			buttons.addElement(new Button2(150, 321, 202, 375, 51));
			buttons.addElement(new Button2(20, 387, 73, 440, 52));
			buttons.addElement(new Button2(85, 387, 138, 440, 53));
			buttons.addElement(new Button2(150, 387, 202, 440, 54));
			buttons.addElement(new Button2(20, 452, 73, 505, 55));
			buttons.addElement(new Button2(85, 452, 138, 505, 56));
			buttons.addElement(new Button2(150, 452, 202, 505, 57));
			buttons.addElement(new Button2(20, 517, 73, 571, 22));
			buttons.addElement(new Button2(85, 517, 138, 571, 48));
			buttons.addElement(new Button2(150, 517, 202, 571, 46));
        }
	}

	/**
	 * Adds the same 14 rectangles in either orientation: keys 16 to 25 in a left-hand block, and
	 * keys 1, 2 and 3 above, below and to the right of the centre key 4.
	 */
	private void addSiriusButtons()
	{
		buttons.addElement(new Button2(15, 15, 78, 78, 16));
		buttons.addElement(new Button2(15, 105, 78, 168, 17));
		buttons.addElement(new Button2(15, 195, 78, 258, 18));
		buttons.addElement(new Button2(15, 285, 78, 348, 19));
		buttons.addElement(new Button2(115, 105, 178, 168, 20));
		buttons.addElement(new Button2(115, 195, 178, 258, 21));
		buttons.addElement(new Button2(115, 285, 178, 348, 22));
		buttons.addElement(new Button2(215, 105, 278, 168, 23));
		buttons.addElement(new Button2(215, 195, 278, 258, 24));
		buttons.addElement(new Button2(215, 285, 278, 348, 25));
		buttons.addElement(new Button2(325, 100, 377, 151, 1));
		buttons.addElement(new Button2(383, 157, 435, 209, 3));
		buttons.addElement(new Button2(325, 214, 377, 266, 2));
		buttons.addElement(new Button2(325, 157, 377, 209, 4));
	}

	private void addCygnusButtons()
	{
		// Type 15 gets nine rectangles, with coordinates chosen by the same orientation test that
		// selects cygnus_land or cygnus_port.
		boolean portrait = (RemotePlusApp.getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        if (!portrait)
        {
			buttons.addElement(new Button2(10, 170, 67, 216, 64));
			buttons.addElement(new Button2(80, 170, 136, 216, 65));
			buttons.addElement(new Button2(150, 170, 206, 216, 66));
			buttons.addElement(new Button2(220, 170, 277, 216, 67));
			buttons.addElement(new Button2(361, 15, 428, 83, 19));
			buttons.addElement(new Button2(361, 163, 428, 230, 20));
			buttons.addElement(new Button2(283, 90, 354, 156, 17));
			buttons.addElement(new Button2(435, 90, 502, 156, 18));
			buttons.addElement(new Button2(361, 90, 428, 156, 21));
        }
        else
        {
			buttons.addElement(new Button2(15, 154, 72, 200, 64));
			buttons.addElement(new Button2(85, 154, 142, 200, 65));
			buttons.addElement(new Button2(155, 154, 212, 200, 66));
			buttons.addElement(new Button2(225, 154, 282, 200, 67));
			buttons.addElement(new Button2(115, 228, 182, 296, 19));
			buttons.addElement(new Button2(115, 376, 182, 444, 20));
			buttons.addElement(new Button2(40, 303, 108, 368, 17));
			buttons.addElement(new Button2(189, 303, 257, 368, 18));
			buttons.addElement(new Button2(115, 303, 182, 368, 21));
        }
	}

	private int selectFrontImage()
	{
		// DeviceImages is asked first, using the saved front_style setting. A result of 0 means no
		// image was supplied, so a built-in image is chosen by type, variant and orientation.
		int selectedImage = DeviceImages.getDeviceImage(SettingsBase.getInt("front_style"), layoutType, layoutVariant);
		if (selectedImage == 0)
		{
			switch (layoutType)
			{
			case 1:
			case 11:
				// For example, type 11 with variant 19 falls through to sirius_df, and an unlisted
				// variant such as 3 gets sirius_cl.
				switch (layoutVariant)
				{
				case 16:
					selectedImage = R.mipmap.sirius_cu;
					break;

				case 7:
					selectedImage = R.mipmap.sirius_sws;
					break;

				case 15:
					selectedImage = R.mipmap.sirius_dws;
					break;

				case 18:
				case 19:
					selectedImage = R.mipmap.sirius_df;
					break;

				case 11:
					selectedImage = R.mipmap.sirius_gc;
					break;

				default:
					selectedImage = R.mipmap.sirius_cl;
					break;
				}
				break;

			case 15:
				selectedImage = (RemotePlusApp.getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? R.mipmap.cygnus_port : R.mipmap.cygnus_land;
				break;

			default:
				selectedImage = (RemotePlusApp.getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? R.mipmap.orion_port : R.mipmap.orion_land;
				break;
			}
		}
		return selectedImage;
	}

	public boolean draw(Object surface, int left, int top)
	{
		// Returns false and draws nothing when the surface is not a Canvas or no scaled bitmap
		// exists yet. Otherwise it paints the skin at (left, top) and returns true.
		boolean ret = false;
		if (surface instanceof Canvas)
		{
			final Canvas canvas = (Canvas)surface;

			if (scaledBitmap == null)
			{
				return false;
			}

			// A null paint draws the bitmap with default settings.
			canvas.drawBitmap(scaledBitmap, left, top, null);

			final Button2 current = getSelected();
			if (current != null && isSelectionActive())
			{
				// Button edges are stored in unscaled image pixels. Each edge is multiplied by
				// scale and truncated before the offset is added: with scale 1.5 and left 10, an
				// edge at 500 lands at 760.
				canvas.drawRect(left + (int)(current.getLeft() * scale), top + (int)(current.getTop() * scale), left + (int)(current.getRight() * scale),
								top + (int)(current.getBottom() * scale), borderPaint);
			}

			ret = true;
		}
		return ret;
	}
}

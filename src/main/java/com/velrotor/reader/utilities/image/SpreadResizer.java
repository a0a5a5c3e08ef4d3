package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.utilities.android.SystemUtil;

import java.io.FileDescriptor;

/**
 * Holds the target box and decodes images with a power-of-two sample size, reusing cached bitmaps
 * where possible.
 */
public class SpreadResizer extends SpreadWorker {

	private static final String resizerTag = "SpreadResizer";

	protected int width;

	protected int height;

	public SpreadResizer(Context cxt, int length) {
		super(cxt);
		setSquareSize(length);
	}

	public SpreadResizer(Context cxt, int width, int height) {
		super(cxt);
		setSize(width, height);
	}

	public void setSquareSize(int length) {
		setSize(length, length);
	}

	private void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	protected Bitmap processBitmap(Object index, Object nothing) {
		// The first argument must parse as an int resource id, otherwise NumberFormatException is
		// thrown; the second argument is ignored.
		return decodeIndexed(Integer.parseInt(String.valueOf(index)));
	}

	private Bitmap decodeIndexed(int index) {
		return decodeResourceScaled(volatileResources, index, width, height, getSpreadCache());
	}
	
	public static Bitmap decodeResourceScaled(
			VolatileResources resources, int id, int width, int height, SpreadCache cache) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // This bounds-only pass fills outWidth and outHeight without allocating pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(resources.getResources(), id, options);
  	
	    // Calculate inSampleSize
	    options.inSampleSize = computeSampleSize(options, width, height);
	    applyReusableBitmap(options, cache);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(resources.getResources(), id, options);
	}
	
	public static Bitmap decodeFileDescriptorScaled(
			FileDescriptor descriptor, BitmapFactory.Options options, int width, int height, float scale, SpreadCache cache) {

		// First decode with inJustDecodeBounds=true to check dimensions
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(descriptor, null, options);

		// Calculate inSampleSize
		options.inSampleSize = (int) (computeSampleSize(options, width, height) / scale);

		
		// Scale the Bitmap to maintain the aspect ratio
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		options.inScaled = true;
		// The limiting side is fitted exactly. inTargetDensity includes the sample size, so the
		// fitted side comes out at the target whatever sample size is used. For example, a 2048 px
		// side, a 1024 px target and sample 2 decode 1024 px scaled by 2048/2048.
		if (width / (float) bitmapWidth < height / (float) bitmapHeight) {
			options.inDensity = bitmapWidth;
			options.inTargetDensity = width * options.inSampleSize;
		} else {
			options.inDensity = bitmapHeight;
			options.inTargetDensity =  height * options.inSampleSize;
		}
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// Decode bitmap with inSampleSize & options set
		options.inJustDecodeBounds = false;
		// The reusable bitmap is looked up only after the sample size and densities are final, so
		// the lookup sees the settings the decode will use.
		applyReusableBitmap(options, cache);
		return decodeFileDescriptorWithRetry(descriptor, options);
	}
	
	public static Bitmap decodeFileDescriptorWithRetry(FileDescriptor descriptor, BitmapFactory.Options options) {
		try {
			try {
				return BitmapFactory.decodeFileDescriptor(descriptor, null, options);
			} catch (IllegalArgumentException exception) {
				L.warn(resizerTag, exception.getMessage());
				L.warn(resizerTag, "Bitmap options inDensity=" + options.inDensity);
				L.warn(resizerTag, "Bitmap options outWidth=" + options.outWidth);
				L.warn(resizerTag, "Bitmap options outHeight=" + options.outHeight);
				L.warn(resizerTag, "Bitmap options inBitmap=" + options.inBitmap);
				L.warn(resizerTag, "Bitmap options inSampleSize=" + options.inSampleSize);
				// Cannot use the reused bitmap, so we'll try again without. This is a bit dangerous - what if we are in a
				// situation with a low amount of memory, and the bitmap is a big one?
				options.inBitmap = null;
				// BitmapFactory throws IllegalArgumentException when inBitmap cannot hold the
				// result, so the decode is repeated without it.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				return BitmapFactory.decodeFileDescriptor(descriptor, null, options);
			}
		} catch (OutOfMemoryError error) {
			// Sample sizes double on each OutOfMemoryError until a failure at more than 16, which
			// returns null. Doubling without touching inTargetDensity halves the output size.
			if (options.inSampleSize > 16) {
				L.error(resizerTag, "Bailing from getting bitmap due to OutOfMemoryError");
				return null;
			}
			L.warn(resizerTag, "Reducing bitmap to half the size and half the color depth due to OutOfMemoryError.");
			options.inSampleSize = options.inSampleSize*2;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Try again
			return decodeFileDescriptorWithRetry(descriptor, options);
		}
	}
	
	private static void applyReusableBitmap(BitmapFactory.Options options, SpreadCache cache) {
		// inMutable is set even without a cache so that callers can draw glyphs onto the result
		// through a Canvas.
		options.inMutable = true;
	    if (cache != null) {
	    	Bitmap inBitmap = cache.getReusableBitmap(options);
	    	if (inBitmap != null) {
	    		L.debug(resizerTag, "Loading by reusing memory from bitmap " + inBitmap.getWidth()+", " + inBitmap.getHeight());
	    	    options.inBitmap = inBitmap;
	    	}
	    }
	}
	
	/**
	 * Calculates the sample size needed to decode the image within the target size.
	 *
	 * @return the sample size to use when decoding
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// An image that already fits keeps sample 1, or 2 on low-memory devices.
		if (height <= targetHeight && width <= targetWidth) {
			if (SystemUtil.isLowMemoryDevice()) {
				inSampleSize = 2;
			}
		} else {


			// Calculate ratios of height and width to requested height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > targetHeight
					&& (halfWidth / inSampleSize) > targetWidth) {
				// For example, 4000x3000 into 1000x1000 stops at 2, because 1500 / 2 is not above
				// 1000.
				inSampleSize *= 2;
			}
			if (SystemUtil.isLowMemoryDevice()) {
				// Cap the total pixel count
				long numberOfPixels = height * width / inSampleSize;
				// Max 2 times the size of the requested view
				long limit = targetHeight * targetWidth * 2;
				// Pixels are divided by the sample size rather than its square, which makes the
				// cap stricter. Continuing the example, 6,000,000 goes to 3,000,000 and then
				// 1,500,000 against a 2,000,000 cap, giving 8.
				while (numberOfPixels > limit) {
					L.warn(resizerTag, "Reducing image size due to total pixel count " + numberOfPixels + ", cap is " + limit);

					inSampleSize = inSampleSize * 2;
					numberOfPixels /= 2;
				}
			}
		}
		return inSampleSize;
	}

}

/*
 * Runs an interactive HDR editor screen: it loads the exposure frames named in the launching
 * intent, merges them natively with the current contrast, saturation, anti-ghosting, filter-size
 * and base-frame settings, and shows the result in a pannable image view. onCreate reads the frame
 * paths and settings, then starts a quick merge of half-size copies and a full-size merge. Every
 * run goes through DecodeTask, which holds the HDRActivity class lock while decodeHdrBitmap works
 * in the background, then fits the bitmap to the screen in onPostExecute. Seek-bar drags rerun the
 * small merge, while releasing the bar or touching a show button reruns the full one, and scroll
 * gestures only move the last result. Apply hands every setting to HdrService and finishes; cancel
 * may first delete the source images, and both set serviceStarted so most preview paths stop
 * launching work.
 */
package com.solronia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solronia.snap.util.ActivityHelper;
import com.solronia.snap.exif.ExifReader;
import com.solronia.snap.filtershow.editors.SwapButton;
import com.solronia.snap.ui.GestureHandler;
import com.solronia.snaptrial.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Receives its own click, seek-bar, touch, swap-button and gesture callbacks; apart from
 * scrolling, the swap and gesture callbacks do nothing and return false.
 */
public class HDRActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, SwapButton.Listener, GestureHandler.Listener {
	/**
	 * Pan limits for offsetX and offsetY, recomputed in onPostExecute from how far the scaled
	 * image overhangs the screen and enforced in onSwapScroll; each min is zero or negative and
	 * each max its mirror.
	 */
	int minOffsetY;

	/**
	 * Short side in pixels of the scaled frame copies used for quick previews; onCreate resets it
	 * to half of fullShortSide.
	 */
	private int smallShortSide = 360;
	/**
	 * Scaled copies of each frame, filled alongside frameBitmaps; both arrays hold seven slots, so
	 * frameCount must stay at or below seven.
	 */
	private Bitmap[] scaledFrameBitmaps = new Bitmap[7];

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}

	@Override
	public final boolean onSwapScale(float focusX, float focusY, float scale) {
		return false;
	}

	@Override
	public final void onSwapRotate(float degrees) {
	}

	/**
	 * Once true, the preview-launching paths other than scrolling stop starting new merges.
	 */
	private boolean serviceStarted = false;
	/**
	 * Menu item id of the setting the seek bar currently edits; onProgressChanged writes only the
	 * matching field.
	 */
	int selectedControlId;
	/**
	 * Pan offsets in screen pixels, added after the image is centred.
	 */
	private int offsetY = 0;
	private int offsetX = 0;
	int minOffsetX;

	@Override
	public final boolean onSwapLongPress(float x, float y) {
		return false;
	}

	@Override
	public final void onSwapStart() {
	}

	@Override
	public final void onSwapEnd() {
	}

	@Override
	public final void onSwapCancel() {
	}

	/**
	 * Moves the view by the scroll distance and clamps each axis to the limits set by the last
	 * onPostExecute, then runs a DecodeTask with false parameters, which returns the current
	 * resultBitmap without merging, so only the matrix is rebuilt.
	 */
	@Override
	public final boolean onSwapScroll(float distanceX, float distanceY,
			float speed) {
		offsetY -= (int) distanceY;
		if (offsetY < minOffsetY)
			offsetY = minOffsetY;
		if (offsetY > maxOffsetY)
			offsetY = maxOffsetY;

		// Example: with limits of -120 to 120, offsetX 100 and distanceX -50 make 150, which is
		// clamped to 120.
		offsetX -= (int) distanceX;
		if (offsetX < minOffsetX)
			offsetX = minOffsetX;
		if (offsetX > maxOffsetX)
			offsetX = maxOffsetX;

		new DecodeTask().execute(new Boolean[] { Boolean.valueOf(false), Boolean.valueOf(false) });
		return true;
	}

	int maxOffsetY;
	private GestureHandler touchHandler;
	int maxOffsetX;
	/**
	 * Parsed from imageUriStrings in onCreate; slots whose string is null stay null and are
	 * skipped when deleting.
	 */
	private Uri[] imageUris;
	private String[] imageUriStrings;

	/**
	 * False only when the intent's keep extra is exactly off; then cancel deletes the source
	 * images.
	 */
	private boolean keepOriginals = true;
	private boolean soundEnable = false;

	SwapButton swapButton;
	CheckBox scaleEnableCheckBox;
	SeekBar primarySeekBar;

	/**
	 * Short side of the full-size frames; onCreate sets it to the screen's shorter dimension.
	 */
	private int fullShortSide = 720;

	/**
	 * Merge settings, first taken from string resources, then from intent extras, then from the
	 * seek bar; each goes to nativeHDR and to HdrService.
	 */
	int contrast;
	int globalContrast;

	private boolean restoreRequested = false;
	int screenWidth;
	int screenHeight;
	int saturation;
	private String[] imagePaths;
	/**
	 * Seek-bar range 2 to 200.
	 */
	int filterSize = 100;
	/**
	 * Seek-bar range 150 down to 1: higher progress gives a lower value.
	 */
	int antiGhosting = 16;
	private TextView showUnderButton;
	private TextView showOverButton;
	private TextView showNormalButton;
	/**
	 * Frame count from the nframes extra; zero if the extra is missing.
	 */
	int frameCount;
	/**
	 * Full-size frames cached by decodeHdrBitmap; each slot is decoded once, then reused.
	 */
	private Bitmap[] frameBitmaps = new Bitmap[7];
	/**
	 * Bitmap currently displayed; a DecodeTask run without merging returns it so the view can be
	 * repositioned.
	 */
	private Bitmap resultBitmap;
	/**
	 * Sent to HdrService as held; no method in this class changes them from -1.
	 */
	private int scaling = -1;
	private int threshold = -1;
	/**
	 * Core count reported by PhotoModule when the libraries load.
	 */
	private static int nativeCores = 0;

	private ImageView applyFilterButton;

	private ImageView cancelFilterButton;

	private ImageView reviewPicView;
	/**
	 * 90 or 270 when the first frame's EXIF orientation says so, otherwise 0; onPostExecute
	 * rotates the view by it.
	 */
	int orientation = 0;

	// Bitmaps on pre-Honeycomb devices are allocated natively when the hidden field exists
	private static void enableNativeAlloc(BitmapFactory.Options options) {
		// Runs only on releases before Honeycomb; any reflection failure is logged and decoding
		// goes on without the flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			try {
				Field field = options.getClass().getDeclaredField("inNativeAlloc");
				field.setAccessible(true);
				field.setBoolean(options, Boolean.TRUE);
			} catch (SecurityException e) {
				Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
			} catch (NoSuchFieldException e) {
				Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.i("HDRActivity", "inNativeAlloc failed:" + e.getMessage());
			}
		}
	}

	/**
	 * Decodes a file at its stored size into ARGB_8888 with no density scaling or dithering;
	 * returns null when BitmapFactory cannot decode it.
	 */
	public static Bitmap decodeFile(String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;
		options.inDither = false;
		enableNativeAlloc(options);
		return BitmapFactory.decodeFile(fileName, options);
	}

	/**
	 * True while a DecodeTask's background step runs, including while it waits for the class lock;
	 * onProgressChanged reads it so a drag does not stack merges.
	 */
	private boolean isProcessing;

	/**
	 * Overridden by the jpegq extra and passed on to HdrService, while the preview always
	 * compresses at 85; jpegRotation is sent as 0 and no method here changes it.
	 */
	private int jpegQuality = 95;
	private int jpegRotation = 0;

	/**
	 * Loads cpudetect before calling PhotoModule's core-count and CPU-feature queries; the count
	 * is stored both in PhotoModule.cpuCoreCount, which nativeHDR receives, and in nativeCores.
	 */
	public static void loadNativeLibraries() {
		System.loadLibrary("cpudetect");
		PhotoModule.cpuCoreCount = nativeCores = PhotoModule.nativeCores();
		System.loadLibrary("jni_filtershow_filters");

		// The no-NEON alignment library is picked only for a v7 CPU lacking NEON; every other
		// combination, including a CPU without v7, loads dzalign.
		if (PhotoModule.nativeHasV7() && !PhotoModule.nativeHasNEON())
			System.loadLibrary("dzalign_noneon");
		else
			System.loadLibrary("dzalign");
	}

	/**
	 * Walks the frames in order, decoding and resizing any not yet cached, and returns a raw frame
	 * early when a show button is held. After the last frame it hands every frame to the native
	 * side, merges, and turns the NV21 result into a Bitmap by way of JPEG. A true onlyBaseFrame
	 * selects the scaled copies. Returns null when imagePaths is null, a frame's size reads as
	 * zero or a frame fails to decode.
	 */
	private Bitmap decodeHdrBitmap(boolean onlyBaseFrame) {
		// adjWidth and adjHeight end up holding the last frame's full size, and width and height
		// its scaled size; these sizes are passed for every frame.
		Integer adjWidth = Integer.valueOf(0);
		Integer adjHeight = Integer.valueOf(0);
		Integer width = Integer.valueOf(0);
		Integer height = Integer.valueOf(0);
		BitmapFactory.Options options = new BitmapFactory.Options();
		YuvImage yuvImage;
		if (imagePaths != null)
			for (int i = 0;; i++) {
				int resizedWidth;
				int resizedHeight;
				int scaledWidth;
				int scaledHeight;
				// The loop ends only through this block or an early return.
				if (i >= frameCount) {
					if (onlyBaseFrame) {

						// Each frame goes to the native side with its index, at the scaled size.
						for (int frameId = 0; frameId < frameCount; frameId++) {
							Log.i("HDRActivity", "Frame :" + frameId + "," + width + "," + height
									+ "," + scaledFrameBitmaps[frameId].getConfig());

							PhotoModule.nativeBitmaptoFrame(scaledFrameBitmaps[frameId],
									width.intValue(), height.intValue(), frameId);

						}

					} else {

						for (int frameId = 0; frameId < frameCount; frameId++) {

							Log.i("HDRActivity", "Frame :" + frameId + "," + adjWidth + ","
									+ adjHeight + "," + frameBitmaps[frameId].getConfig());

							PhotoModule.nativeBitmaptoFrame(frameBitmaps[frameId],
									adjWidth.intValue(), adjHeight.intValue(), frameId);

						}

					}

					if (onlyBaseFrame) {

						// The output buffer and JPEG then use the scaled size for a quick preview.
						adjWidth = width;
						adjHeight = height;
					}

					// NV21 holds a full-resolution luma plane plus interleaved chroma at a quarter
					// resolution, so width*height*3/2 bytes; a 960x720 merge needs 691200 + 345600
					// = 1036800 bytes.
					byte[] yuv = new byte[adjWidth * adjHeight + adjWidth * adjHeight / 2];

					Log.i("HDRActivity", "HDR Process:" + adjWidth + "," + adjHeight + "," + scaling);

					// yuv is passed to nativeHDR and read back afterwards as the merged image.
					PhotoModule.nativeHDR(yuv, contrast, PhotoModule.cpuCoreCount, saturation, globalContrast,
							antiGhosting, filterSize, frameCount, baseFrame);

					Log.i("HDRActivity", "DecodeYUV:" + adjWidth + "," + adjHeight);

					// The YUV buffer becomes a displayable Bitmap by compressing it to JPEG at
					// quality 85 and decoding that.
					ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
					yuvImage = new YuvImage(yuv, ImageFormat.NV21, adjWidth.intValue(),
							adjHeight.intValue(), null);
					yuvImage.compressToJpeg(new Rect(0, 0, adjWidth.intValue(), adjHeight
							.intValue()), 85, byteArray);

					return BitmapFactory.decodeByteArray(byteArray.toByteArray(), 0,
							byteArray.size());
				}
				// Only uncached frames are decoded; later calls reuse both resized copies.
				if (frameBitmaps[i] == null) {

					// options is shared by every frame, so the previous frame's decode settings
					// are reset before the bounds pass.
					options.inSampleSize = 1;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inScaled = false;
					options.inDither = false;
					// The bounds pass fills outWidth and outHeight without decoding pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePaths[i], options);
					int originalWidth = options.outWidth;
					int originalHeight = options.outHeight;

					Log.i("HDRActivity", "decodeFile:" + imagePaths[i] + "," + options.inSampleSize
							+ "," + options.outWidth + "," + options.outHeight + ","
							+ originalWidth + "," + originalHeight);
					// A zero size means the file could not be read, and the whole merge is
					// abandoned.
					if (originalWidth == 0 || originalHeight == 0)
						return null;

					// The short side becomes fullShortSide (smallShortSide for the small copy),
					// the long side keeps the aspect ratio rounded down to a multiple of 4
					if (originalWidth > originalHeight) {
						// Example with fullShortSide 720 and smallShortSide 360: a 4000x3000 photo
						// becomes 4000*720/3000 = 960 by 720, and its small copy 360*960/720 = 480
						// by 360. The mask applies after the division, since & binds looser than *
						// and /.
						resizedWidth = originalWidth * fullShortSide / originalHeight & -4;
						resizedHeight = fullShortSide;
						scaledWidth = smallShortSide * resizedWidth / resizedHeight & -4;
						scaledHeight = smallShortSide;
					} else {
						resizedHeight = originalHeight * fullShortSide / originalWidth & -4;
						resizedWidth = fullShortSide;
						scaledHeight = smallShortSide * resizedHeight / resizedWidth & -4;
						scaledWidth = smallShortSide;
					}
					// Subsampling reduces decode memory, using the smaller of the rounded height
					// and width ratios. A 4000x3000 photo aimed at 960x720 gives round(3000/720) =
					// 4 and round(4000/960) = 4, so it decodes at 1000x750 before being drawn down
					// to 960x720.
					if (options.outHeight > resizedHeight || options.outWidth > resizedWidth) {
						int heightRatio = Math.round((float) options.outHeight / resizedHeight);
						int widthRatio = Math.round((float) options.outWidth / resizedWidth);

						options.inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
					} else {
						options.inSampleSize = 1;
					}
					options.inJustDecodeBounds = false;
					enableNativeAlloc(options);

					Bitmap decodedBitmap = BitmapFactory.decodeFile(imagePaths[i],
							options);

					if (decodedBitmap == null) {
						return null;
					}
					// Both the full and the scaled copies come from the same decode, whichever
					// size this call will merge.
					frameBitmaps[i] = Bitmap.createBitmap(resizedWidth,
							resizedHeight, decodedBitmap.getConfig());

					scaledFrameBitmaps[i] = Bitmap.createBitmap(scaledWidth, scaledHeight,
							decodedBitmap.getConfig());

					// Filtering smooths the downscale done by drawBitmap.
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					Canvas canvas = new Canvas(frameBitmaps[i]);

					canvas.drawBitmap(
							decodedBitmap, new Rect(0, 0, decodedBitmap
									.getWidth(), decodedBitmap.getHeight()),
							new Rect(0, 0, resizedWidth, resizedHeight),
							paint);

					canvas = new Canvas(scaledFrameBitmaps[i]);
					canvas.drawBitmap(decodedBitmap,
							new Rect(0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight()),
							new Rect(0, 0, scaledWidth, scaledHeight),
							paint);

					// The intermediate decode is freed at once; only the two resized copies stay.
					decodedBitmap.recycle();

				}

				// While a show button is held, its source frame is returned unmerged
				if (touchMode == i + 1) {
					// touchMode 1, 2 and 3 return frames 0, 1 and 2; frames after the returned one
					// are not loaded by this call.
					return frameBitmaps[i];
				}
				// Overwritten on every frame, so the last frame's size wins.
				adjWidth = Integer.valueOf(frameBitmaps[i].getWidth());
				adjHeight = Integer.valueOf(frameBitmaps[i].getHeight());
				width = Integer.valueOf(scaledFrameBitmaps[i].getWidth());
				height = Integer.valueOf(scaledFrameBitmaps[i].getHeight());

			}

		// Reached only when imagePaths is null.
		return null;
	}

	/**
	 * Raw AsyncTask whose parameters are two Booleans: the first asks for a merge and the second
	 * picks the scaled copies; without a merge, or with no parameters, it returns resultBitmap so
	 * onPostExecute only reapplies the position.
	 */
	private final class DecodeTask extends AsyncTask {
		private DecodeTask() {
		}

		private Bitmap decodeInBackground(Boolean[] params) {
			isProcessing = true;
			try {
				// The class-wide lock runs merges one at a time and makes the cancel path's
				// deletion wait for a running merge.
				synchronized (HDRActivity.class) {
					if (params.length != 0) {
						if (params[0].booleanValue()) {
							return decodeHdrBitmap(params[1].booleanValue());
						}
						return resultBitmap;
					}
					return resultBitmap;
				}
			} finally {
				// Cleared even when decoding throws.
				isProcessing = false;

			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return decodeInBackground((Boolean[]) params);
		}

		/**
		 * Runs on the UI thread; a null result leaves the old image and pan limits in place.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			Log.i("HDRActivity", "onPostExecute:" + orientation + "," + jpegRotation);
			if (bitmap != null) {
				resultBitmap = bitmap;
				reviewPicView.setImageBitmap(bitmap);

				float imageScale;
				float imgwidth;
				float imgheight;
				float scaledImgWidth;
				float scaledImgHeight;

				imgwidth = reviewPicView.getDrawable().getIntrinsicWidth();
				imgheight = reviewPicView.getDrawable().getIntrinsicHeight();

				float tempWidth;
				// A quarter turn swaps the on-screen width and height.
				if (orientation == 90 || orientation == 270) {
					tempWidth = imgwidth;
					imgwidth = imgheight;
					imgheight = tempWidth;
				}

				// The image is scaled up only when it is smaller than the screen on some axis, and
				// then by the larger ratio, so both axes cover the screen. Example: a 960x720
				// result rotated 90 on a 720x1280 screen is 720x960; 1280/960 gives 1.333, so it
				// shows at 960x1280.
				imageScale = 1.0F;
				if (screenWidth > imgwidth || screenHeight > imgheight) {
					imageScale = Math.max((float) screenWidth / imgwidth,
							(float) screenHeight / imgheight);
				}

				scaledImgWidth = imgwidth * imageScale;
				scaledImgHeight = imgheight * imageScale;

				// With those numbers, minOffsetX = (720 - 960) / 2 = -120 and maxOffsetX = 120,
				// while both Y limits are 0, so the image can pan only sideways.
				minOffsetX = (screenWidth - (int) scaledImgWidth) / 2;
				maxOffsetX = -(screenWidth - (int) scaledImgWidth) / 2;
				minOffsetY = (screenHeight - (int) scaledImgHeight) / 2;
				maxOffsetY = -(screenHeight - (int) scaledImgHeight) / 2;

				Matrix reviewPicMatrix = reviewPicView.getImageMatrix();
				// setScale replaces whatever the matrix held, so earlier translations do not
				// accumulate.
				reviewPicMatrix.setScale(imageScale, imageScale, 0.0F, 0.0F);

				if (orientation == 90) {
					// Rotating 90 about the origin leaves the image left of x = 0; shifting by the
					// rotated width brings it back.
					reviewPicMatrix.postRotate(orientation, 0.0F, 0.0F);
					reviewPicMatrix.postTranslate(scaledImgWidth, 0.0F);
				}

				if (orientation == 270) {
					// Rotating 270 puts it above y = 0, and shifting by the rotated height brings
					// it back.
					reviewPicMatrix.postRotate(orientation, 0.0F, 0.0F);
					reviewPicMatrix.postTranslate(0.0F, scaledImgHeight);
				}
				// Last, the image is centred on the screen and the pan offset is applied.
				reviewPicMatrix.postTranslate((screenWidth - scaledImgWidth) / 2.0F + offsetX,
						(screenHeight - scaledImgHeight) / 2.0F + offsetY);

				reviewPicView.setImageMatrix(reviewPicMatrix);
			}
		}
	}

	/**
	 * Each nonzero mode k makes decodeHdrBitmap return frame k-1 unmerged; TOUCH_MODE_NORMAL
	 * matches no frame.
	 */
	final static int TOUCH_MODE_UNDER = 0x01;
	final static int TOUCH_MODE_OVER = 0x02;
	final static int TOUCH_MODE_CURRENT = 0x03;
	final static int TOUCH_MODE_NORMAL = 0x00;
	/**
	 * Written on the UI thread in onTouch and read in the background by decodeHdrBitmap.
	 */
	private int touchMode = TOUCH_MODE_NORMAL;
	/**
	 * Starts at -1; the seek bar maps it over -1 to frameCount-1, and it goes to nativeHDR and to
	 * HdrService as base.
	 */
	int baseFrame = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.initActivity(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		setContentView(R.layout.hdr_editor);
		swapButton = (SwapButton) findViewById(R.id.applyEffect);
		swapButton.setText(getString(R.string.pref_camera_hdr_globalcontrast_title));
		selectedControlId = R.id.hdr_globalcontrast;
		// The popup picks which setting the seek bar edits; choosing an item moves the bar to that
		// setting's value by inverting the formula in onProgressChanged.
		final PopupMenu popup = new PopupMenu(this, swapButton);
		popup.getMenuInflater().inflate(R.menu.hdr_popup, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public final boolean onMenuItemClick(MenuItem item) {
				selectedControlId = item.getItemId();
				swapButton.setText(item.getTitle());
				scaleEnableCheckBox.setVisibility(View.GONE);
				primarySeekBar.setEnabled(true);
				if (selectedControlId == R.id.hdr_contrast)
					primarySeekBar.setProgress((100 * (contrast + 0)) / 400);
				if (selectedControlId == R.id.hdr_globalcontrast)
					primarySeekBar.setProgress((100 * (globalContrast + 0)) / 100);

				if (selectedControlId == R.id.hdr_saturation)
					primarySeekBar.setProgress((100 * (saturation + 0)) / 768);

				// With three frames, base -1 shows as progress 0 and base 2 as 75.
				if (selectedControlId == R.id.hdr_baseframe)
					primarySeekBar.setProgress((100 * (baseFrame + 1)) / (1 + frameCount));

				// setProgress also reaches onProgressChanged when the position changes, so the
				// value is recomputed from whole-number progress; an anti-ghosting value of 16
				// becomes progress 89, which maps back to 18.
				if (selectedControlId == R.id.hdr_antighosting)
					primarySeekBar.setProgress((100 * (antiGhosting - 150)) / -149);

				if (selectedControlId == R.id.hdr_size)
					primarySeekBar.setProgress((100 * (filterSize - 2)) / (200 - 2));

				return true;
			}
		});
		swapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				popup.show();
			}
		});

		swapButton.setListener(this);

		// The display size sets both the frame resolution and the fit in onPostExecute.
		Display disp = getWindowManager().getDefaultDisplay();
		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();
		getActionBar().hide();

		// On a 720x1280 screen this gives 720 for full frames and 360 for scaled ones.
		if (screenWidth < screenHeight)
			fullShortSide = screenWidth;
		else
			fullShortSide = screenHeight;
		smallShortSide = fullShortSide / 2;

		// Resource defaults come first, so any setting the intent omits keeps them.
		saturation = Integer
				.parseInt(this.getString(R.string.pref_camera_hdr_saturation_default));

		contrast = Integer.parseInt(this.getString(R.string.pref_camera_hdr_contrast_default));

		globalContrast = Integer
				.parseInt(this.getString(R.string.pref_camera_hdr_globalcontrast_default));

		antiGhosting = Integer
				.parseInt(this.getString(R.string.pref_camera_hdr_antighost_default));

		baseFrame = -1;
		// A missing string extra gives null, which also makes parseInt throw
		// NumberFormatException; settings read before the failure keep their intent values and the
		// rest keep the defaults.
		try {

			frameCount = intent.getExtras().getInt("nframes");

			contrast = Integer.parseInt(intent.getExtras().getString("contrast"));

			globalContrast = Integer.parseInt(intent.getExtras().getString("gcontrast"));

			saturation = Integer.parseInt(intent.getExtras().getString("saturation"));

			antiGhosting = Integer.parseInt(intent.getExtras().getString("antighosting"));

			jpegQuality = Integer.parseInt(intent.getExtras().getString("jpegq"));

		} catch (NumberFormatException e) {
			Log.i("HDRActivity", "Using Default Parameters");
		}
		imagePaths = intent.getExtras().getStringArray("imagepaths");
		Log.i("HDRActivity", "Contrast=" + contrast + ",Global=" + globalContrast + ","
				+ imagePaths);
		if ("off".equals(intent.getExtras().getString("keep"))) {
			keepOriginals = false;
		} else {
			keepOriginals = true;
		}
		applyFilterButton = (ImageView) findViewById(R.id.applyFilter);
		applyFilterButton.setOnClickListener(this);

		cancelFilterButton = (ImageView) findViewById(R.id.cancelFilter);

		cancelFilterButton.setOnClickListener(this);

		primarySeekBar = (SeekBar) findViewById(R.id.primarySeekBar);
		primarySeekBar.setOnSeekBarChangeListener(this);

		primarySeekBar.setProgress((100 * (globalContrast + 0)) / 100);

		showUnderButton = (TextView) findViewById(R.id.ShowUnder);

		showOverButton = (TextView) findViewById(R.id.ShowOver);

		showNormalButton = (TextView) findViewById(R.id.ShowNormal);
		showUnderButton.setOnTouchListener(this);
		showOverButton.setOnTouchListener(this);
		showNormalButton.setOnTouchListener(this);

		scaleEnableCheckBox = (CheckBox) findViewById(R.id.scale_enable);
		scaleEnableCheckBox.setOnClickListener(this);
		scaleEnableCheckBox.setChecked(false);

		reviewPicView = (ImageView) findViewById(R.id.review_pic);
		reviewPicView.setOnTouchListener(this);
		touchHandler = new GestureHandler(this, this);
		// If a path is missing, the .jpeg spelling is tried and stored back into imagePaths; if
		// that is missing too, the activity is asked to finish.
		for (int i = 0; i < frameCount; i++) {
			Log.i("HDRActivity", "Load:" + imagePaths[i]);
			File f = new File(imagePaths[i]);
			if (!f.exists()) {
				imagePaths[i] = imagePaths[i].replace(".jpg", ".jpeg");
				f = new File(imagePaths[i]);
				if (!f.exists())
					this.finish();
			}
		}
		// Orientation comes from the first frame only; a missing tag leaves 0, and only ROTATE_90
		// and ROTATE_270 change it, so 180 stays 0.
		ExifReader exif = null;
		try {
			exif = new ExifReader();
			exif.readExif(imagePaths[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Integer rotation = Integer.valueOf(0);
		if (exif != null) {
			Log.i("HDRActivity", "Exif:" + exif);
			rotation = exif.getTagIntValue(ExifReader.TAG_ORIENTATION);
			if (rotation == null)
				rotation = Integer.valueOf(0);
		}
		if (rotation.intValue() == ExifInterface.ORIENTATION_ROTATE_90)
			this.orientation = 90;
		if (rotation.intValue() == ExifInterface.ORIENTATION_ROTATE_270)
			this.orientation = 270;
		imageUriStrings = intent.getExtras().getStringArray("uris");
		// Sized by frameCount, so the uris extra needs at least that many entries.
		imageUris = new Uri[frameCount];
		for (int i = 0; i < frameCount; i++) {
			if (imageUriStrings[i] != null) {
				imageUris[i] = Uri.parse(imageUriStrings[i]);

			}
		}
		// Loaded before the first DecodeTask, whose merge calls PhotoModule's native routines.
		loadNativeLibraries();

		// One task merges the scaled copies and the other the full-size frames; because the class
		// lock keeps them from overlapping, whichever runs second reuses the frames the first
		// cached.
		if (!serviceStarted) {

			new DecodeTask().execute(new Boolean[] { Boolean.valueOf(true),
					Boolean.valueOf(true) });
			new DecodeTask().execute(new Boolean[] { Boolean.valueOf(true),
					Boolean.valueOf(false) });
		}

	}

	@Override
	public final boolean onSwapDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public final void onSwapMenuDismissed(MenuItem item) {
	}

	@Override
	public final boolean onSwapPress(float x, float y) {
		return false;
	}

	@Override
	public final void onSwapMenuSelected(MenuItem item) {
	}

	/**
	 * Asks whether to save; either answer goes through onClick as if apply or cancel were pressed,
	 * so both finish the activity.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.unsaved).setTitle(R.string.save_before_exit);
		builder.setPositiveButton(R.string.save_and_exit, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				HDRActivity.this.onClick(applyFilterButton);
			}
		});

		builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				HDRActivity.this.onClick(cancelFilterButton);
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {

		// The checkbox enables or disables the seek bar and redraws at full size.
		if (v == scaleEnableCheckBox) {

			primarySeekBar.setEnabled(scaleEnableCheckBox.isChecked());
			if (!serviceStarted) {
				new DecodeTask().execute(new Boolean[] { Boolean.valueOf(true),
						Boolean.valueOf(false) });
			}
		}

		if (v == applyFilterButton) {
			// Set first so no further preview work starts after the hand-off.
			serviceStarted = true;
			// Every setting travels as a string except nframes and base, which are ints; keep is
			// sent as true or false.
			Intent serviceIntent = new Intent(this, HdrService.class);

			serviceIntent.putExtra("imagepaths", imagePaths);
			serviceIntent.putExtra("nframes", frameCount);
			serviceIntent.putExtra("base", baseFrame);
			serviceIntent.putExtra("contrast", Integer.toString(contrast));
			serviceIntent.putExtra("gcontrast", Integer.toString(globalContrast));
			serviceIntent.putExtra("saturation", Integer.toString(saturation));
			serviceIntent.putExtra("antighosting", Integer.toString(antiGhosting));
			serviceIntent.putExtra("filtersize", Integer.toString(filterSize));
			serviceIntent.putExtra("threshold", Integer.toString(threshold));
			serviceIntent.putExtra("scaling", Integer.toString(scaling));
			serviceIntent.putExtra("keep", Boolean.toString(keepOriginals));
			serviceIntent.putExtra("uris", imageUriStrings);
			serviceIntent.putExtra("orient", Integer.toString(orientation));
			serviceIntent.putExtra("jpegq", Integer.toString(jpegQuality));
			serviceIntent.putExtra("jpegr", Integer.toString(jpegRotation));

			startService(serviceIntent);

			finish();

		}
		if (v == cancelFilterButton) {
			serviceStarted = true;
			// Taken under the same lock as decoding, so deletion waits for a running merge; the
			// source images are removed only when keep was off.
			synchronized (HDRActivity.class) {
				if (!keepOriginals) {

					for (Uri imageUri : imageUris) {
						if (imageUri != null)
							CameraStorage.deleteImage(this, imageUri);
					}
				}
				finish();
			}
		}
	}

	/**
	 * Maps progress 0 to 100 linearly onto the selected setting: contrast 0 to 400, global
	 * contrast 0 to 100, saturation 0 to 768, anti-ghosting 150 down to 1, filter size 2 to 200.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if (selectedControlId == R.id.hdr_contrast)
			contrast = (400 * progress) / 100 + 0;

		if (selectedControlId == R.id.hdr_globalcontrast)
			globalContrast = (100 * progress) / 100 + 0;

		if (selectedControlId == R.id.hdr_saturation)
			saturation = (768 * progress) / 100 + 0;

		if (selectedControlId == R.id.hdr_baseframe) {
			// With three frames, progress 0-24 gives -1, 25-49 gives 0, 50-74 gives 1 and 75-99
			// gives 2; 100 gives 3, which is clamped to 2.
			baseFrame = ((frameCount + 1) * progress) / 100 - 1;
			if (baseFrame > frameCount - 1)
				baseFrame = frameCount - 1;
		}

		if (selectedControlId == R.id.hdr_antighosting)
			antiGhosting = (-149 * progress) / 100 + 150;

		if (selectedControlId == R.id.hdr_size)
			filterSize = (198 * progress) / 100 + 2;

		// During a drag a quick scaled merge starts only if none is running, so events do not pile
		// up tasks; onStopTrackingTouch then runs the full-size one.
		if (!serviceStarted && !isProcessing)
			new DecodeTask()
					.execute(new Boolean[] { Boolean.valueOf(true), Boolean.valueOf(true) });
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Releasing the bar renders the current settings at full size.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		if (!serviceStarted) {
			new DecodeTask().execute(new Boolean[] { Boolean.valueOf(true),
					Boolean.valueOf(false) });
		}
	}

	/**
	 * Each show button sets its mode on press and back to normal on release or cancel, mirrors
	 * that in its pressed state and requests a full-size render on every event, including moves.
	 * Returning true keeps the rest of the gesture coming to this listener; the image view's
	 * events go to the GestureHandler.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		boolean ret = true;
		if (view == showUnderButton) {
			if (action == MotionEvent.ACTION_DOWN) {
				touchMode = TOUCH_MODE_UNDER;
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchMode = TOUCH_MODE_NORMAL;
			}
			view.setPressed(touchMode != TOUCH_MODE_NORMAL);
			if (!serviceStarted) {
				new DecodeTask().execute(new Boolean[] { Boolean.valueOf(true),
						Boolean.valueOf(false) });
			}
		} else if (view == showNormalButton) {
			if (action == MotionEvent.ACTION_DOWN) {
				touchMode = TOUCH_MODE_CURRENT;
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchMode = TOUCH_MODE_NORMAL;
			}
			view.setPressed(touchMode != TOUCH_MODE_NORMAL);
			if (!serviceStarted) {
				new DecodeTask().execute(new Boolean[] { Boolean.valueOf(true),
						Boolean.valueOf(false) });
			}
		} else if (view == showOverButton) {
			if (action == MotionEvent.ACTION_DOWN) {
				touchMode = TOUCH_MODE_OVER;
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchMode = TOUCH_MODE_NORMAL;
			}
			view.setPressed(touchMode != TOUCH_MODE_NORMAL);
			if (!serviceStarted) {
				new DecodeTask().execute(new Boolean[] { Boolean.valueOf(true),
						Boolean.valueOf(false) });
			}
		} else if (view == reviewPicView) {
			touchHandler.onTouchEvent(event);
		} else {
			// Other views are left to their default handling.
			ret = false;
		}
		return ret;
	}

}

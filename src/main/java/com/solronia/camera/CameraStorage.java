/*
 * Decides where captured images are saved, writes them, and keeps their MediaStore rows current.
 * configureStorage sets the shared static state: the save directory, the DCIM-subfolder choice and
 * an optional persisted document tree. Every path builder, writer and free-space check reads that
 * state. insertNewImage can create a placeholder row for a path, and updateImage later writes the
 * bytes and fills that row in. The crop, timestamp and filter setters change how updateImage
 * re-encodes the captures that follow.
 */
package com.solronia.camera;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.solronia.snap.common.BuildFlags;
import com.solronia.snap.exif.ExifReader;
import com.solronia.snap.exif.ExifTag;
import com.solronia.snap.util.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class CameraStorage {
    private static final String TAG = "CameraStorage";

    /**
     * In tree mode, true makes getRootDocumentFile save into DCIM/Camera inside the tree. It is
     * only assigned when configureStorage finds a persisted permission.
     */
    private static boolean dcimSubfolder = false;

    /**
     * Base folder for saves, by default the public DCIM directory; ensureAndroidFolder creates its
     * 100ANDRO subfolder here.
     */
    private static String storageDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).toString();
    /**
     * Folder that getJpegPath and getDngPath build on and that getFreeSpace measures;
     * configureStorage derives it from storageDirectory.
     */
    public static String directory = storageDirectory + "/Camera";

    /**
     * Non-null means tree mode: writers create documents through DocumentFile and the
     * ContentResolver instead of opening files directly.
     */
    private static Uri persistedTreeUri = null;
    /**
     * Filled on the first getExternalStorageBase call and never cleared, so storage volumes that
     * change later are not seen.
     */
    private static String cachedExternalDir;

    private static final Uri filesUri = MediaStore.Files.getContentUri("external");
    private static final Uri imagesUri = Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Re-encoding options read by updateImage: timestampPosition 0 means no stamp, 1 to 4 pick a
     * corner, and filterName "off" disables filtering.
     */
    private static boolean cropTo16x9 = false;
    private static int timestampPosition = 0;
    private static String filterName = "off";

    /**
     * Returns the text after the last '/', or the whole string when there is none (lastIndexOf
     * gives -1, so substring starts at 0); "a/b/IMG_1.jpg" gives "IMG_1.jpg".
     */
    private static String getFileName(String path) {
        int start = path.lastIndexOf("/");
        return path.substring(start + 1);
    }

    /**
     * The directory argument can be replaced by a path derived from the first persisted tree
     * permission. A null directory leaves the save paths as they were.
     */
    public static void configureStorage(final Context context,
            String directory,
            String dcimSubfolder,
            String treeUriPref) {
        boolean useDcimSubfolder = "on".equals(dcimSubfolder);
        // Tree mode needs an API level above KitKat and the preference "on"; otherwise the tree is
        // dropped. With "on" but no permission listed, persistedTreeUri and dcimSubfolder keep
        // their earlier values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && "on".equals(treeUriPref)) {
            UriPermission uriPermission = null;
            ContentResolver resolver = context.getContentResolver();
            List<UriPermission> uriPermissions =
                    resolver.getPersistedUriPermissions();
            if (uriPermissions != null && uriPermissions.size() > 0) {
                uriPermission = uriPermissions.get(0);
                persistedTreeUri = uriPermission.getUri();
                String path = persistedTreeUri.getPath();

                CameraStorage.dcimSubfolder = useDcimSubfolder;

                Log.i(TAG, "uri=" + persistedTreeUri);
                Log.i(TAG, "path=" + path);
                // Primary-volume trees map onto the primary external storage path.
                // "/tree/primary:DCIM/Pics" appends "/DCIM/Pics", and "/tree/primary:" appends
                // nothing, giving the storage root.
                if (path.startsWith("/tree/primary:")) {
                    path = path.substring(path.indexOf(":") + 1);
                    if (path.length() > 0) path = "/" + path;
                    directory = Environment.getExternalStorageDirectory().getPath() + path;
                } else {
                    // On other volumes, "/tree/card:Photos" gives "/Photos". The volume root is
                    // found by cutting getExternalStorageBase at "/Android", so that base must
                    // contain "/Android".
                    path = path.substring(path.indexOf(":") + 1);
                    if (path.length() > 0) path = "/" + path;
                    String base = getExternalStorageBase(context);
                    directory = base.substring(0, base.indexOf("/Android")) + path;
                }
            }
        } else {
            persistedTreeUri = null;
        }

        if (directory != null) {
            // "Default" always means the public DCIM folder, which already ends in DCIM, so only
            // "/Camera" is added below.
            if ("Default".equals(directory)) {
                CameraStorage.storageDirectory = Environment.
                        getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
            } else {
                CameraStorage.storageDirectory = directory;
                // Example: with "/storage/x" and the subfolder on, storageDirectory is
                // "/storage/x/DCIM" and directory is "/storage/x/DCIM/Camera". With it off, both
                // are "/storage/x".
                if (useDcimSubfolder) {
                    CameraStorage.storageDirectory += "/DCIM";
                }
            }
            CameraStorage.directory = CameraStorage.storageDirectory;
            if (useDcimSubfolder) {
                CameraStorage.directory += "/Camera";
            }
            Log.i(TAG, "Storage.DIRECTORY=" + CameraStorage.directory);
            // Runs after every directory change so the storage utility sees the new location.
            StorageUtil.refreshStorage();
        }
    }

    /**
     * Width and height are only stored when BuildFlags.IMAGE_SIZE_SUPPORTED is set; otherwise the
     * row gets no dimensions.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void putDimensions(ContentValues values, int width, int height) {
        if (BuildFlags.IMAGE_SIZE_SUPPORTED) {
            values.put(Images.Media.WIDTH, width);
            values.put(Images.Media.HEIGHT, height);
        }
    }

    public static boolean hasTreeUri() {
        return (persistedTreeUri != null);
    }

    public static void setCropTo16x9(boolean crop16x9) {
        cropTo16x9 = crop16x9;
    }

    /**
     * Returns the same bitmap when filterName is "off". Otherwise it renders the named filter at
     * scale 1 through a FilterProcessor and returns the result, which may be a different Bitmap
     * object.
     */
    private static Bitmap applyFilter(Context context, Bitmap bitmap) {
        if (!"off".equals(filterName)) {
            com.solronia.snap.filtershow.pipeline.PipelineSettings pipelineSettings
                    = new com.solronia.snap.filtershow.pipeline.PipelineSettings();
            com.solronia.snap.filtershow.filters.FilterEnvironment.
                    initialize(context.getResources());
            com.solronia.snap.filtershow.filters.FilterEnvironment env =
                    com.solronia.snap.filtershow.filters.FilterEnvironment.getInstance();
            // The filter set is loaded only when the environment has none yet, so later calls
            // reuse the filters already loaded.
            if (env.getFilters().size() == 0) {
                env.loadStandardFilters(context);
                env.resetLoaded();
                env.loadUserFilters(context);
                env.finishLoading();
            }
            pipelineSettings.renderMode = 2;
            pipelineSettings.scale = 1.0f;
            pipelineSettings.environment = env;
            com.solronia.snap.filtershow.pipeline.FilterProcessor processor =
                    new com.solronia.snap.filtershow.pipeline.FilterProcessor();
            processor.setFilterName(filterName);
            pipelineSettings.processor = processor;
            // The shared helper bounds are set to the bitmap size before wrapping so that
            // rendering covers the whole image.
            com.solronia.snap.filtershow.imageshow.ImageShowHelper.getInstance().
                    bounds = new Rect(0, 0,
                    bitmap.getWidth(), bitmap.getHeight());
            Bitmap wrapped = processor.wrapBitmap(bitmap, pipelineSettings);
            bitmap = processor.renderBitmap(wrapped, pipelineSettings);
        }
        return bitmap;
    }

    /**
     * Builds a complete JPEG row named title and title.jpg. Any Throwable from the insert is
     * logged, and null is returned.
     */
    public static Uri insertImage(
            ContentResolver resolver, String title, long dateTaken,
            int orientation, String path, int width, int height) {
        ContentValues values = new ContentValues(9);
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, title + ".jpg");
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.ORIENTATION, orientation);
        values.put(Images.Media.DATA, path);
        putDimensions(values, width, height);
        Uri uri = null;
        try {
            uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to write MediaStore" + th);
        }
        return uri;
    }

    /**
     * Inserts a minimal row holding only the date, the path and the dimensions; updateImage later
     * adds title, MIME type, size and location. Returns null if the insert throws.
     */
    public static Uri insertNewImage(
            Context context, String title, long dateTaken,
            int width, int height, int format) {
        Log.i(TAG, "newImage:" + title + "," + format);
        String path = getImagePath(title, format);
        ContentValues values = new ContentValues(4);
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.DATA, path);
        putDimensions(values, width, height);
        Uri uri = null;
        try {
            uri = context.getContentResolver().
                    insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to new image" + th);
        }
        return uri;
    }

    private static String getImagePath(String title, int format) {
        // Raw formats are stored as DNG, everything else as JPEG.
        return format != ImageFormat.RAW10 && format != ImageFormat.RAW_SENSOR
                ? getJpegPath(title)
                : getDngPath(title);
    }

    /**
     * The path follows whatever directory holds at call time, so a configureStorage call in
     * between changes it.
     */
    public static String getJpegPath(String title) {
        return directory + '/' + title + ".jpg";
    }

    public static String getDngPath(String title) {
        return directory + '/' + title + ".dng";
    }

    /**
     * Sets the date/time and orientation tags, and GPS tags when a location is given, then calls
     * finish. Orientation must be 0, 90, 180 or 270; any other value throws AssertionError.
     */
    private static void writeExifMetadata(
            ExifReader exif, long sessionTimeStamp, int orientation,
            Location location) {
        exif.setDateTime(ExifReader.TAG_DATETIME, sessionTimeStamp,
                TimeZone.getDefault());

        int orientationValue = 0;
        switch (orientation) {
            case 0:
                orientationValue = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientationValue = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientationValue = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientationValue = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                throw new AssertionError("invalid: " + orientation);
        }

        exif.addTag(
                exif.createTag(
                        ExifReader.TAG_ORIENTATION_ID, orientationValue));

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            ExifTag latitudeTag = exif.createTag(
                    ExifReader.TAG_GPS_LATITUDE,
                    ExifReader.toGpsRational(latitude));
            ExifTag longitudeTag = exif.createTag(
                    ExifReader.TAG_GPS_LONGITUDE,
                    ExifReader.toGpsRational(longitude));

            // The hemisphere letter comes from the sign: latitude -33.9 gives "S", and exactly 0
            // counts as "N" or "E".
            ExifTag latitudeRefTag = exif.createTag(
                    ExifReader.TAG_GPS_LATITUDE_REF,
                    latitude >= 0 ? "N" : "S");
            ExifTag longitudeRefTag = exif.createTag(
                    ExifReader.TAG_GPS_LONGITUDE_REF,
                    longitude >= 0 ? "E" : "W");

            // GPS is added all or nothing: if any of the four tags could not be created, none is
            // added.
            if (latitudeTag != null && longitudeTag != null
                    && latitudeRefTag != null && longitudeRefTag != null) {
                exif.addTag(latitudeTag);
                exif.addTag(longitudeTag);
                exif.addTag(latitudeRefTag);
                exif.addTag(longitudeRefTag);
            }
        }

        exif.finish();
    }

    /**
     * In tree mode a JPEG document named after the last path segment is created, and the method
     * returns quietly if that fails. A failed write is logged, close is still attempted, and a
     * failed close is ignored.
     */
    public static void writeImageData(Context context, String path, byte[] data) {
        OutputStream out;
        try {
            if (persistedTreeUri != null) {
                Uri uri = getImageUri(context, path, "image/jpeg");
                if (uri == null) return;
                out = context.getContentResolver().openOutputStream(uri);
            } else out = new FileOutputStream(path);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Failed to create image", ex);
            return;
        }

        try {
            try {
                out.write(data);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to write data", ex);
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            // ignore exception
        }
    }

    /**
     * Returns false after deleting the row at uri when the file cannot be created or written, and
     * true once the file exists, even if the final row update throws. Null data or data of 512
     * bytes or less means the file is already at path. In that case only a JPEG gets EXIF written
     * and is rotated; every other format goes straight to the row update.
     */
    public static boolean updateImage(
            Context context, ContentResolver resolver, Uri uri,
            String title, Location location, int orientation, byte[] data,
            int width, int height, int format, int quality,
            ExifReader exifData) {
        // "IMG_1.dng" for raw, "IMG_1.jpg" otherwise; the document name used in tree mode.
        String fileName = (format == ImageFormat.RAW10 || format == ImageFormat.RAW_SENSOR)
                ? title + ".dng"
                : title + ".jpg";
        String path = getImagePath(title, format);

        // Byte count stored as the row's SIZE; it stays 0 for short non-JPEG input that is not
        // raw.
        int len = 0;
        if (data == null || data.length <= 512) {
            if (format == ImageFormat.JPEG) {
                try {
                    // The existing file's size on disk is used because data does not hold the
                    // image.
                    len = (int) new File(path).length();
                    if (exifData == null) {
                        Log.e(TAG, "Passed null jpeg data");
                        return false;
                    }
                    long sessionTimeStamp = System.currentTimeMillis();
                    writeExifMetadata(
                        exifData, sessionTimeStamp, orientation, location);
                    // Rotates the file on disk using the orientation value held in exifData.
                    exifData.rotateJpeg(path, exifData.getOrientationValue());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to set orientation image", e);
                    return false;
                }
            }
        } else {
            // In plain mode, bytes go to path + ".tmp" first and are moved into place only after a
            // complete write, so a failed write never leaves a partial file at path.
            String temp = path + ".tmp";
            Log.i(TAG, "updateImage:" + path + "," + format + ","
                + uri + "," + width + "," + height);
            OutputStream out;
            try {
                boolean useDoc = (persistedTreeUri != null);
                if (useDoc) {
                    // In tree mode the temp document is named from fileName, for example
                    // "IMG_1.jpg.tmp", and renamed at the end.
                    Uri dest = getImageUri(context, fileName + ".tmp", "image/raw");
                    if (dest == null) return false;
                    out = resolver.openOutputStream(dest);
                } else {
                    out = new FileOutputStream(temp);
                }
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "Failed to create image", ex);
                // Removes the placeholder row so that no entry points at a file that was never
                // written.
                deleteImage(context, uri);
                return false;
            }

            boolean internal = (persistedTreeUri == null);
            try {
                // NV21 frames are JPEG-encoded here; when EXIF is given, the output stream is
                // wrapped so the metadata goes into the same stream.
                if (format == ImageFormat.NV21) {
                    YuvImage image = new YuvImage(
                            data, format, width, height, null);
                    if (exifData != null) {
                        long sessionTimeStamp = System.currentTimeMillis();
                        writeExifMetadata(
                                exifData, sessionTimeStamp, orientation, location);
                        out = exifData.wrapOutput(out);
                    }
                    image.compressToJpeg(
                            new Rect(0, 0, width, height), quality, out);
                } else if (format == ImageFormat.RAW10) {
                    // If DNG writing fails, the raw bytes are written instead and the capture is
                    // recorded as a JPEG at the .jpg path, so the row update below takes the JPEG
                    // branch.
                    if (!Dng.writeDng(out, data, orientation, width, height)) {
                        out.write(data);
                        format = ImageFormat.JPEG;
                        path = getJpegPath(title);
                    }
                } else {
                    // A YUV_420_888 capture without EXIF gets a fresh ExifReader filled with date,
                    // orientation and location, so the plain-mode move step below can insert it.
                    if (format == ImageFormat.YUV_420_888 && exifData == null) {
                        exifData = new ExifReader();
                        long sessionTimeStamp = System.currentTimeMillis();
                        writeExifMetadata(
                                exifData, sessionTimeStamp, orientation, location);
                    }
                    // Stamping decodes a mutable bitmap, applies the optional 16:9 crop and the
                    // filter, draws the text and re-encodes. Width and height stay as passed in
                    // this branch.
                    if (timestampPosition != 0) {
                        String sTimestamp =
                                (DateFormat.getDateTimeInstance(
                                        DateFormat.MEDIUM,
                                        DateFormat.MEDIUM)).format(new Date());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        Bitmap bitmapOri = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        Bitmap bitmap = cropTo16x9 ? cropCenter16x9(bitmapOri) : bitmapOri;
                        bitmap = applyFilter(context, bitmap);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(Color.WHITE);
                        // Integer division sets the text size; a height of 3000 gives 93 px.
                        paint.setTextSize(height / 32);
                        paint.setShadowLayer(CameraCapabilities.dpToPx(3), 0.0f, 0.0f,
                                Color.BLACK);
                        Rect bounds = new Rect();
                        paint.getTextBounds(sTimestamp, 0, sTimestamp.length(), bounds);
                        Log.i(TAG, "sTimestamp:" + orientation + "," + bounds + ","
                                + bounds.left + "," + bounds.top);
                        int iw = canvas.getWidth();
                        int ih = canvas.getHeight();
                        int px = CameraCapabilities.dpToPx(4);
                        int x = 0, y = 0;
                        // The canvas is rotated about its centre by minus the orientation so the
                        // text reads upright when the image is shown rotated. For 90 and 270,
                        // width and height swap, so a 4000x3000 image is laid out as 3000x4000.
                        canvas.translate(iw / 2, ih / 2);
                        canvas.rotate(-orientation);
                        if (orientation == 90 || orientation == 270) {
                            iw = canvas.getHeight();
                            ih = canvas.getWidth();
                        }
                        canvas.translate(-iw / 2, -ih / 2);
                        // Positions 1 to 4 are top-left, top-right, bottom-left and bottom-right.
                        // bounds.top is negative above the baseline, so -bounds.top moves the
                        // baseline down into view. Right-hand positions keep a margin of 2 px
                        // units. Any other nonzero value leaves x and y at 0.
                        if (timestampPosition == 1) {
                            x = -bounds.left + px;
                            y = -bounds.top + px;
                        }
                        if (timestampPosition == 2) {
                            x = iw - bounds.right - px * 2;
                            y = -bounds.top + px;
                        }
                        if (timestampPosition == 3) {
                            x = -bounds.left + px;
                            y = ih - bounds.bottom - px;
                        }
                        if (timestampPosition == 4) {
                            x = iw - bounds.right - px * 2;
                            y = ih - bounds.bottom - px;
                        }
                        canvas.translate(x, y);
                        canvas.drawText(sTimestamp, 0, 0, paint);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    } else if (cropTo16x9) {
                        exifData = new ExifReader();
                        exifData.setJpegData(data);
                        Bitmap bitmap =
                                cropCenter16x9(BitmapFactory.decodeByteArray(data, 0, data.length));
                        bitmap = applyFilter(context, bitmap);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    } else if (!"off".equals(filterName)) {
                        exifData = new ExifReader();
                        exifData.setJpegData(data);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        bitmap = applyFilter(context, bitmap);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    } else {
                        // With no stamp, crop or filter, the bytes are copied unchanged.
                        out.write(data);
                    }
                }
                // In plain mode, insertExif writes the final file from the temp file plus the
                // EXIF, and the temp file is then deleted; without EXIF the temp file is renamed.
                // In tree mode only the document rename happens here.
                if (internal) {
                    if (exifData != null) {
                        exifData.insertExif(temp, path);
                        new File(temp).delete();
                    } else {
                        new File(temp).renameTo(new File(path));
                    }
                } else {
                    renameImage(context, fileName + ".tmp", fileName);
                }

                // For non-JPEG formats the size is read from path; for JPEG it is the input byte
                // count, not the size after re-encoding.
                if (format != ImageFormat.JPEG) {
                    len = (int) new File(path).length();
                } else {
                    len = data.length;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to write image", ex);
                deleteImage(context, uri);
                return false;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ignore) {
                }
            }
        }
        Log.i(TAG, "Image Written:" + path + "," + format);
        ContentValues values = new ContentValues(9);
        long sessionTimeStamp = System.currentTimeMillis();
        values.put(Images.Media.TITLE, title);
        // Raw formats are recorded as DNG: the path is rebuilt, the size is re-read from disk and
        // the DNG MIME type is used. Everything else is recorded as JPEG under title.jpg.
        if (format != ImageFormat.RAW_SENSOR && format != ImageFormat.RAW10) {
            values.put(Images.Media.DISPLAY_NAME, title + ".jpg");
            values.put(Images.Media.MIME_TYPE, "image/jpeg");
            values.put(Images.Media.DATA, path);
        } else {
            path = getDngPath(title);
            len = (int) new File(path).length();
            values.put(Images.Media.DISPLAY_NAME, fileName);
            values.put(Images.Media.DATA, path);
            values.put(Images.Media.MIME_TYPE, "image/x-adobe-dng");
        }
        // DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED are stored in
        // seconds: 12345678 ms becomes 12345.
        values.put(Images.Media.DATE_TAKEN, sessionTimeStamp);
        values.put(Images.Media.DATE_ADDED, sessionTimeStamp / 1000);
        values.put(Images.Media.DATE_MODIFIED, sessionTimeStamp / 1000);
        values.put(Images.Media.ORIENTATION, orientation);
        values.put(Images.Media.SIZE, len);
        putDimensions(values, width, height);
        if (location != null) {
            values.put(Images.Media.LATITUDE, location.getLatitude());
            values.put(Images.Media.LONGITUDE, location.getLongitude());
        }
        try {
            resolver.update(uri, values, null, null);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to update image" + th);
            // The file is already written, so a failed row update still counts as success.
            return true;
        }
        Log.i(TAG, "updatedImage:" + path + "," + format);
        return true;
    }

    /**
     * True only when a second external files directory exists and is non-null; always false before
     * KitKat.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasSecondaryStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final File[] files = context.
                    getExternalFilesDirs(null /* type */);
            return (files.length > 1) && (files[1] != null);
        }
        return false;
    }

    /**
     * Prefers the second volume's app directory and falls back to the primary getExternalFilesDir.
     * Up to KITKAT_WATCH it reads getExternalFilesDirs, and on later versions
     * getExternalMediaDirs.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getExternalStorageBase(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            if (cachedExternalDir == null) {
                String base = context.
                        getExternalFilesDir(null /* type */).toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final File[] files = context.
                            getExternalFilesDirs(null /* type */);
                    if ((files.length > 1) && (files[1] != null)) {
                        base = files[1].getAbsolutePath();
                    }
                }
                cachedExternalDir = base;
            }
        } else {
            if (cachedExternalDir == null) {
                String base = context.
                        getExternalFilesDir(null /* type */).toString();
                File[] files = context.
                        getExternalMediaDirs();
                if ((files.length > 1) && (files[1] != null)) {
                    base = files[1].getAbsolutePath();
                }
                cachedExternalDir = base;
            }
        }
        return cachedExternalDir;
    }

    /**
     * Needs persistedTreeUri to be set. Missing DCIM and Camera folders are created; if creating
     * one fails, the parent level is used: the tree root when DCIM fails, DCIM when Camera fails.
     */
    public static DocumentFile getRootDocumentFile(Context context) {
        DocumentFile documentFile = DocumentFile.
                fromTreeUri(context, CameraStorage.persistedTreeUri);
        if (dcimSubfolder) {
            DocumentFile documentFileDCIM = documentFile.findFile("DCIM");
            if (null == documentFileDCIM) documentFileDCIM = documentFile.createDirectory("DCIM");
            if (null == documentFileDCIM) documentFileDCIM = documentFile;

            DocumentFile documentFileCamera = documentFileDCIM.findFile("Camera");
            if (null == documentFileCamera) {
                documentFileCamera = documentFileDCIM.createDirectory("Camera");
            }
            if (null != documentFileCamera) {
                documentFileDCIM = documentFileCamera;
            }
            documentFile = documentFileDCIM;
        }
        return documentFile;
    }

    /**
     * Only looks in the root folder that getRootDocumentFile returns, matching the last path
     * segment; returns false when no such document exists.
     */
    public static boolean deleteDocument(Context context, String path) {
        DocumentFile documentFile = getRootDocumentFile(context);
        String name = getFileName(path);
        boolean deleted = false;
        DocumentFile df = documentFile.findFile(name);
        if (null != df) {
            deleted = df.delete();
        }
        return deleted;
    }

    /**
     * Returns true once the temp document is found, whatever renameTo reports.
     */
    public static boolean renameImage(Context context, String tempPath, String path) {
        DocumentFile documentFile = getRootDocumentFile(context);

        String name = getFileName(tempPath);
        DocumentFile documentFileTemp = documentFile.findFile(name);
        boolean found = false;
        if (null != documentFileTemp) {
            documentFileTemp.renameTo(getFileName(path));
            found = true;
        }
        return found;
    }

    /**
     * Creates a new document each call, named after the last path segment; returns null when
     * creation fails.
     */
    public static Uri getImageUri(Context context, String path, String mimeType) {
        DocumentFile documentFile = getRootDocumentFile(context);
        String name = getFileName(path);
        DocumentFile doc = documentFile.createFile(mimeType, name);
        if (doc == null) return null;
        return doc.getUri();
    }

    /**
     * A failed delete is only logged.
     */
    public static void deleteImage(Context context, Uri deleteUri) {
        try {
            context.getContentResolver().delete(deleteUri, null, null);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to delete image: " + deleteUri);
        }
    }

    /**
     * Creates 100ANDRO under storageDirectory, not under directory, and logs when mkdirs fails.
     */
    public static void ensureAndroidFolder() {
        File targetDir;
        targetDir = new File(storageDirectory, "100ANDRO");
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs())
                Log.e(TAG, "Failed to create " + targetDir.getPath());
        }
    }

    public static void setTimestampPosition(int position) {
        timestampPosition = position;
    }

    public static void setFilterName(String name) {
        filterName = name;
    }

    /**
     * Crops to the centred largest 9:16 or 16:9 region. A 3000x4000 portrait image gives width
     * 4000*9/16=2250 at x=375. A 4000x3000 landscape image gives height 2250 at y=375. A square
     * image takes the landscape branch.
     */
    private static Bitmap cropCenter16x9(Bitmap bitmap) {
        int x = 0, y = 0;
        int iw = bitmap.getWidth();
        int ih = bitmap.getHeight();

        if (iw < ih) {
            iw = bitmap.getHeight() * 9 / 16;
            x = bitmap.getWidth() / 2 - iw / 2;
        } else {
            ih = bitmap.getWidth() * 9 / 16;
            y = bitmap.getHeight() / 2 - ih / 2;
        }

        // Clamping keeps images narrower than the target ratio whole: 1000x4000 asks for width
        // 2250 at x=-625, which becomes x=0 and width 1000, so nothing is cut.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x + iw > bitmap.getWidth()) iw = bitmap.getWidth() - x;
        if (y + ih > bitmap.getHeight()) ih = bitmap.getHeight() - y;

        bitmap = Bitmap.createBitmap(bitmap, x, y, iw, ih);

        return bitmap;
    }

    /**
     * Returns -2 while media is being checked, -1 when a plain directory cannot be created or
     * written, and -3 when StatFs fails; otherwise it returns available bytes. In tree mode,
     * a missing directory is found or created in the tree as getRootDocumentFile does, and -1 is
     * never returned.
     */
    public static long getFreeSpace(Context context) {
        long remaining = -1L;
        String state = Environment.getExternalStorageState();

        Log.d(TAG, "External storage state=" + state);
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return -2L;
        }
        Environment.MEDIA_MOUNTED.equals(state);
        File dir = new File(directory);
        // In tree mode the plain directory is not created; the call only makes sure the tree holds
        // its folders. StatFs then still reads directory and yields -3 if that path is unusable.
        if (hasTreeUri()) {
            if (!dir.exists()) {
                getRootDocumentFile(context);
            }
        } else {
            dir.mkdirs();
            if (!dir.isDirectory() || !dir.canWrite()) {
                return -1L;
            }
        }
        try {
            StatFs stat = new StatFs(directory);
            long availableBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            // The product is computed in long: 1000 available blocks of 4096 bytes give 4096000.
            remaining = availableBlocks * blockSize;
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
            remaining = -3L;
        }
        return remaining;
    }
}

/*
 * Runs one HDR merge per start request on a background task, then stops the service for that start
 * id. It decodes the frame files named in the extras and hands each one to the native code by
 * index. It merges them into one NV21 buffer and saves that buffer as a new image. Numeric tuning
 * values arrive as strings. Loading and merging happen as one step under the HDRActivity class
 * lock.
 */
package com.solronia.camera;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solronia.snap.exif.ExifReader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Merges the HDR editor's frames at full size with the values chosen in the editor, saves the
 * result as a JPEG through CameraStorage, deletes the originals unless they are kept, and stops.
 */
public class HdrService extends Service {
    private static final String TAG = "HdrService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // save runs off the main thread. stopSelf(startId) in onPostExecute stops the service only
        // if no later start request has arrived. START_NOT_STICKY keeps the system from restarting
        // it after a kill.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                save(intent.getExtras());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    private void save(Bundle extras) {
        String[] paths = extras.getStringArray("imagepaths");
        int frameCount = extras.getInt("nframes");
        Bitmap[] frames = new Bitmap[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = HDRActivity.decodeFile(paths[i]);
            // One unreadable frame ends the whole save before any frame reaches the native code,
            // so nothing is merged or written.
            if (frames[i] == null) {
                Log.e(TAG, "Cannot read " + paths[i]);
                return;
            }
        }
        // NV21 takes its colours per 2x2 block, so the sides are made even
        int width = frames[0].getWidth() & ~1;
        int height = frames[0].getHeight() & ~1;
        // The buffer holds a full-size Y plane plus chroma at half its size: a 4000 x 3000 merge
        // needs 12,000,000 + 6,000,000 = 18,000,000 bytes.
        byte[] yuv = new byte[width * height + width * height / 2];
        // The frames and the merge live in the native library, which the editor's tasks share
        synchronized (HDRActivity.class) {
            for (int i = 0; i < frameCount; i++) {
                PhotoModule.nativeBitmaptoFrame(frames[i], width, height, i);
                // Each bitmap is recycled right after its hand-off, so frames[i] must not be
                // touched again.
                frames[i].recycle();
            }
            // A missing or non-numeric tuning extra makes parseInt throw inside the background
            // task.
            PhotoModule.nativeHDR(yuv, Integer.parseInt(extras.getString("contrast")),
                    PhotoModule.cpuCoreCount, Integer.parseInt(extras.getString("saturation")),
                    Integer.parseInt(extras.getString("gcontrast")),
                    Integer.parseInt(extras.getString("antighosting")),
                    Integer.parseInt(extras.getString("filtersize")), frameCount, extras.getInt("base"));
        }

        long dateTaken = System.currentTimeMillis();
        String title = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss'_HDR'", Locale.US)
                .format(new Date(dateTaken));
        Uri uri = CameraStorage.insertNewImage(this, title, dateTaken, width, height, ImageFormat.NV21);
        boolean saved = CameraStorage.updateImage(this, getContentResolver(), uri, title, null,
                Integer.parseInt(extras.getString("orient")), yuv, width, height, ImageFormat.NV21,
                Integer.parseInt(extras.getString("jpegq")), new ExifReader());
        Log.i(TAG, "Saved " + saved + ": " + CameraStorage.getJpegPath(title));

        // The originals go only once the merged picture is saved
        if (saved && "false".equals(extras.getString("keep"))) {
            // Deletion needs keep to be exactly the text false; a missing keep extra keeps the
            // originals, and null entries in uris are skipped.
            for (String uriString : extras.getStringArray("uris")) {
                if (uriString != null)
                    CameraStorage.deleteImage(this, Uri.parse(uriString));
            }
        }
    }
}

package com.solronia.camera;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;

public final class VideoThumbnail {

   /**
    * Reads a representative frame (time -1) from filePath, or from fd when filePath is null, and
    * returns null if none is readable. Wider frames are scaled keeping aspect: 1920x1080 at 480
    * gives 480x270.
    */
   static Bitmap createVideoThumbnail(String filePath, FileDescriptor fd, int targetWidth) {
       Bitmap bitmap = null;
       MediaMetadataRetriever retriever = new MediaMetadataRetriever();
       try {
           if (filePath != null) retriever.setDataSource(filePath);
           else retriever.setDataSource(fd);
           bitmap = retriever.getFrameAtTime(-1);
       } catch (IllegalArgumentException ex) {
           // No frame could be read.
       } catch (RuntimeException ex) {
           // No frame could be read.
       } finally {
           try {
               retriever.release();
           } catch (RuntimeException | java.io.IOException ex) {
               // Ignore failures while cleaning up.
           }
       }
       if (bitmap == null) {
           return null;
       }

       // Scale down the bitmap if it is wider than the target width.
       int width = bitmap.getWidth();
       int height = bitmap.getHeight();
       if (width > targetWidth) {
           float scale = (float) targetWidth / width;
           int w = Math.round(scale * width);
           int h = Math.round(scale * height);
           bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
       }
       return bitmap;
   }
}

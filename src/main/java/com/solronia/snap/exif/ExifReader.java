package com.solronia.snap.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;

/** SKELETON */
public class ExifReader {
    public static final int TAG_DATETIME = 1;
    public static final int TAG_ORIENTATION_ID = 2;
    public static final int TAG_ORIENTATION = 2;
    public static final int TAG_GPS_LATITUDE = 3;
    public static final int TAG_GPS_LONGITUDE = 4;
    public static final int TAG_GPS_LATITUDE_REF = 5;
    public static final int TAG_GPS_LONGITUDE_REF = 6;

    public static double[] toGpsRational(double degrees) { throw new UnsupportedOperationException(); }
    public void setDateTime(int tagId, long timestamp, TimeZone timeZone) { throw new UnsupportedOperationException(); }
    public ExifTag createTag(int tagId, Object value) { throw new UnsupportedOperationException(); }
    public void addTag(ExifTag tag) { throw new UnsupportedOperationException(); }
    public void finish() { throw new UnsupportedOperationException(); }
    public int getOrientationValue() { throw new UnsupportedOperationException(); }
    public void rotateJpeg(String path, int orientationValue) throws IOException { throw new UnsupportedOperationException(); }
    public OutputStream wrapOutput(OutputStream out) throws IOException { throw new UnsupportedOperationException(); }
    public void setJpegData(byte[] jpeg) throws IOException { throw new UnsupportedOperationException(); }
    public void insertExif(String source, String destination) throws IOException { throw new UnsupportedOperationException(); }
    public void readExif(String path) throws IOException { throw new UnsupportedOperationException(); }
    public Integer getTagIntValue(int tagId) { throw new UnsupportedOperationException(); }
}

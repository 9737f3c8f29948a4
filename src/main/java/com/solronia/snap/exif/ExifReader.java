/*
 * Keeps the EXIF of one picture as two parts: the raw APP1 segment read from a JPEG, and a map of
 * added tags. Writing to a file copies the JPEG with the read segment in place of its own, then
 * lets ExifInterface set the added tags. finish does the same on a bare JPEG and cuts out the
 * resulting segment for wrapOutput. Adding a tag or reading new data drops that encoded segment,
 * so wrapOutput encodes it again.
 */
package com.solronia.snap.exif;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The EXIF data of one picture: the EXIF segment read from a JPEG (readExif, setJpegData) and tags
 * added to it (setDateTime, addTag), written into JPEG files (insertExif, rotateJpeg) or in front
 * of a JPEG stream (wrapOutput). android.media.ExifInterface reads and encodes the tags.
 */
public class ExifReader {
    // Tag ids are the EXIF tag numbers; the GPS ones are numbered within the GPS directory.
    public static final int TAG_ORIENTATION = 0x0112;
    public static final int TAG_ORIENTATION_ID = TAG_ORIENTATION;
    public static final int TAG_DATETIME = 0x0132;
    /**
     * The GPS ids are small numbers, distinct from the other ids, so nameOf can switch on all of
     * them.
     */
    public static final int TAG_GPS_LATITUDE_REF = 1;
    public static final int TAG_GPS_LATITUDE = 2;
    public static final int TAG_GPS_LONGITUDE_REF = 3;
    public static final int TAG_GPS_LONGITUDE = 4;

    /** The smallest JPEG ExifInterface accepts: start and end of image. */
    private static final byte[] EMPTY_JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    /** The APP1 segment read from a JPEG, carried into what is written; null when none. */
    private byte[] segment;
    /** The tags of that segment, for getTagIntValue. */
    private ExifInterface source;
    /** Tags added, by ExifInterface name; they replace the same tags of the segment. */
    private final Map<String, String> tags = new LinkedHashMap<>();
    /** The segment with the added tags, as finish encodes it; null until then. */
    private byte[] encoded;

    private static String nameOf(int tagId) {
        switch (tagId) {
            case TAG_ORIENTATION:
                return ExifInterface.TAG_ORIENTATION;
            case TAG_DATETIME:
                return ExifInterface.TAG_DATETIME;
            case TAG_GPS_LATITUDE_REF:
                return ExifInterface.TAG_GPS_LATITUDE_REF;
            case TAG_GPS_LATITUDE:
                return ExifInterface.TAG_GPS_LATITUDE;
            case TAG_GPS_LONGITUDE_REF:
                return ExifInterface.TAG_GPS_LONGITUDE_REF;
            case TAG_GPS_LONGITUDE:
                return ExifInterface.TAG_GPS_LONGITUDE;
            default:
                return null;
        }
    }

    /**
     * Degrees without sign as the three rationals of a GPS coordinate: 37.4256 gives
     * "37/1,25/1,3216/100" (37 degrees, 25 minutes, 32.16 seconds).
     */
    public static String toGpsRational(double degrees) {
        // The sign is dropped; in EXIF the hemisphere is given by the separate reference tags.
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        double minutes = (degrees - d) * 60;
        int m = (int) minutes;
        // Seconds are kept to hundredths. For 37.4256, the minutes are 25.536, m is 25, and 0.536
        // × 60 × 100 rounds to 3216.
        long s = Math.round((minutes - m) * 60 * 100);
        return d + "/1," + m + "/1," + s + "/100";
    }

    /** Sets the tag to the time in EXIF form, "yyyy:MM:dd HH:mm:ss", in that time zone. */
    public void setDateTime(int tagId, long timestamp, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(timeZone);
        addTag(new ExifTag(nameOf(tagId), format.format(new Date(timestamp))));
    }

    /**
     * A tag with the value's text (a number, a toGpsRational result or a string); null for an
     * unknown id.
     */
    public ExifTag createTag(int tagId, Object value) {
        String name = nameOf(tagId);
        return name == null ? null : new ExifTag(name, String.valueOf(value));
    }

    public void addTag(ExifTag tag) {
        // Adding a tag again replaces its value but keeps its first place in the map's order.
        // Dropping the encoded segment makes wrapOutput encode anew.
        tags.put(tag.name, tag.value);
        encoded = null;
    }

    /** Encodes the segment with the added tags, as wrapOutput writes it. */
    public void finish() {
        try {
            File temp = File.createTempFile("exif", ".jpg");
            try {
                // The segment is made by writing a bare JPEG through writeTo, which adds the read
                // segment and the tags, and then cutting the APP1 segment back out.
                writeTo(temp, EMPTY_JPEG);
                byte[] jpeg = Files.readAllBytes(temp.toPath());
                int[] range = findExif(jpeg);
                // With no read segment and no added tags nothing is found, and an empty segment is
                // used.
                encoded = range == null
                        ? new byte[0] : Arrays.copyOfRange(jpeg, range[0], range[1]);
            } finally {
                temp.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode EXIF", e);
        }
    }

    /** The orientation code (1, 3, 6 or 8 for 0, 180, 90 and 270 degrees); 1 when there is none. */
    public int getOrientationValue() {
        Integer value = getTagIntValue(TAG_ORIENTATION);
        // An added orientation wins over the one read, because getTagIntValue looks at the added
        // tags first.
        return value == null ? ExifInterface.ORIENTATION_NORMAL : value;
    }

    /**
     * Writes the tags into the JPEG file at path, with this orientation code, keeping the file's
     * other tags.
     */
    public void rotateJpeg(String path, int orientationValue) throws IOException {
        // The orientation stays among the added tags, so later writes and wrapOutput carry it too.
        addTag(new ExifTag(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationValue)));
        applyTags(new File(path));
    }

    /**
     * A stream that passes a JPEG on to out with this EXIF segment right after its first marker.
     */
    public OutputStream wrapOutput(OutputStream out) throws IOException {
        if (encoded == null) finish();
        // The segment is taken at this point, so tags added after this call don't reach this
        // stream.
        final byte[] exif = encoded;
        return new FilterOutputStream(out) {
            private int count;

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                // The first two bytes are the start-of-image marker, and the segment goes right
                // after it.
                if (++count == 2) out.write(exif);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Bytes up to and including the second go one at a time through write(int), so the
                // segment lands in place; the rest is passed on in one call. A first write of 1000
                // bytes sends bytes 0 and 1, then the segment, then the other 998 bytes.
                for (; count < 2 && len > 0; len--) write(b[off++]);
                out.write(b, off, len);
            }
        };
    }

    /** Reads the EXIF of a JPEG held in memory. */
    public void setJpegData(byte[] jpeg) throws IOException {
        // Tags added earlier are kept; only the read data and the encoded segment change.
        source = new ExifInterface(new ByteArrayInputStream(jpeg));
        int[] range = findExif(jpeg);
        segment = range == null ? null : Arrays.copyOfRange(jpeg, range[0], range[1]);
        encoded = null;
    }

    /** Writes the file at dstPath: the JPEG at srcPath with this EXIF (see writeTo). */
    public void insertExif(String srcPath, String dstPath) throws IOException {
        writeTo(new File(dstPath), Files.readAllBytes(new File(srcPath).toPath()));
    }

    /** Reads the EXIF of the JPEG file at path. */
    public void readExif(String path) throws IOException {
        setJpegData(Files.readAllBytes(new File(path).toPath()));
    }

    /** The tag's value as a number, null when it is not set. */
    public Integer getTagIntValue(int tagId) {
        String name = nameOf(tagId);
        String value = tags.get(name);
        if (value == null && source != null) value = source.getAttribute(name);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    /**
     * Writes file: jpeg with the segment read (in place of the JPEG's own, which stays when none
     * was read), then the added tags.
     */
    private void writeTo(File file, byte[] jpeg) throws IOException {
        // The JPEG's own EXIF range is looked up only when a read segment will replace it.
        int[] range = segment == null ? null : findExif(jpeg);
        // {2, 2} makes the middle copy empty and lets the last copy take everything after the
        // start marker. With no segment the file is the JPEG unchanged. With a segment but no EXIF
        // in the JPEG, the segment is simply inserted.
        if (range == null) range = new int[] {2, 2};
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(jpeg, 0, 2);
            if (segment != null) out.write(segment);
            // With EXIF at [2, 100), this copies nothing and the next line copies from byte 100
            // on, so the old segment is skipped.
            out.write(jpeg, 2, range[0] - 2);
            out.write(jpeg, range[1], jpeg.length - range[1]);
        }
        if (!tags.isEmpty()) applyTags(file);
    }

    /** Sets the added tags in the JPEG file, keeping its other tags. */
    private void applyTags(File file) throws IOException {
        ExifInterface exif = new ExifInterface(file);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            exif.setAttribute(tag.getKey(), tag.getValue());
        }
        exif.saveAttributes();
    }

    /**
     * Start and end of the JPEG's EXIF (APP1 "Exif") segment, null when it has none. Segments are
     * walked from the start of image to the start of scan.
     */
    private static int[] findExif(byte[] jpeg) {
        int pos = 2;
        // Each step needs a 0xFF marker byte and room for the marker and its two length bytes;
        // anything else ends the walk.
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            // Start of scan or end of image ends the header segments.
            if (marker == 0xDA || marker == 0xD9) break;
            // The big-endian length counts its own two bytes but not the marker. FF E1 00 10 at
            // position 2 gives an end of 2 + 2 + 16 = 20.
            int end = pos + 2 + ((jpeg[pos + 2] & 0xFF) << 8 | (jpeg[pos + 3] & 0xFF));
            // Only an APP1 segment whose data opens with "Exif" counts; other APP1 segments are
            // skipped.
            if (marker == 0xE1 && pos + 10 <= jpeg.length && jpeg[pos + 4] == 'E'
                    && jpeg[pos + 5] == 'x' && jpeg[pos + 6] == 'i' && jpeg[pos + 7] == 'f') {
                return new int[] {pos, end};
            }
            pos = end;
        }
        return null;
    }
}

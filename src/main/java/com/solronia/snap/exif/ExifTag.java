/*
 * Pairs an ExifInterface tag name with its text value; both fields are final and ExifReader reads
 * them directly.
 */
package com.solronia.snap.exif;

/**
 * One EXIF tag made by ExifReader.createTag: its android.media.ExifInterface name and its value
 * in ExifInterface's text form.
 */
public class ExifTag {
    final String name;
    final String value;

    ExifTag(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

package com.solronia.snap.exif;

/** SKELETON */
public class ExifTag {
}

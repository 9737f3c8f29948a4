/*
 * Plain package-visible holder for an image's width, height, rotation and timestamp.
 */
package com.solronia.camera;

public final class ImageInfo {
    int width;
    int height;
    int rotation;
    long timestamp;
}

/*
 * One static helper for the save folder.
 */
package com.solronia.snap.util;

import com.solronia.camera.CameraStorage;

import java.io.File;

/**
 * Storage helpers for the camera's save paths.
 */
public final class StorageUtil {
    /**
     * Makes the folder that CameraStorage saves into exist, after its paths change. A folder that
     * cannot be made is left to getFreeSpace to report.
     */
    public static void refreshStorage() {
        // mkdirs also creates missing parents, and its result is unchecked, so an existing folder
        // returns quietly.
        new File(CameraStorage.directory).mkdirs();
    }
}

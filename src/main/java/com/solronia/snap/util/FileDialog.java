package com.solronia.snap.util;

import android.app.Activity;

/** SKELETON */
public class FileDialog extends Activity {
}

package com.solronia.camera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON */
public class HdrService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
}

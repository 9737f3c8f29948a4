package com.solronia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.solronia.camera.CameraStorage;
import com.solronia.camera.HDRActivity;
import com.solronia.camera.HdrService;
import com.solronia.snaptrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a user starting the HDR editor (the host has no launcher; this is a start
 * command, not a test). It opens HDRActivity on the JPEG frames given as
 * -Dhdr.frames=a.jpg,b.jpg,c.jpg (without it, on three exposures of one synthetic scene that it
 * makes), lets the merges run, presses Apply, runs the HdrService that Apply started and prints
 * where the merged picture was saved: in -Dhdr.out (default: the "hdr" folder in the temp folder).
 */
@RunWith(RobolectricTestRunner.class)
public class HdrStart {
    private final PausedExecutorService executor = new PausedExecutorService();

    @Test
    public void start() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("hdr.out",
                new File(System.getProperty("java.io.tmpdir"), "hdr").getPath())).getAbsoluteFile();
        CameraStorage.configureStorage(app, out.getPath(), "off", "off");

        String frames = System.getProperty("hdr.frames", "");
        String[] paths = frames.isEmpty() ? makeFrames(new File(out, "frames")) : frames.split(",");
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new File(paths[i]).getAbsolutePath();
        }
        // The merge values are left out, so the editor starts from its defaults
        Intent intent = new Intent(app, HDRActivity.class).putExtra("nframes", paths.length)
                .putExtra("imagepaths", paths).putExtra("uris", new String[paths.length]);
        HDRActivity activity = Robolectric.buildActivity(HDRActivity.class, intent).setup().get();
        settle();
        System.out.println("HDR editor opened on " + String.join(", ", paths));

        activity.findViewById(R.id.applyFilter).performClick();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent == null) {
            System.out.println("HDR editor closed without starting HdrService (unreadable frames?)");
            return;
        }
        File folder = new File(CameraStorage.directory);
        List<String> before = Arrays.asList(folder.list());
        Robolectric.buildService(HdrService.class, serviceIntent).create().get()
                .onStartCommand(serviceIntent, 0, 1);
        settle();
        for (String name : folder.list()) {
            if (!before.contains(name)) {
                System.out.println("HDR picture saved to " + new File(folder, name));
            }
        }
    }

    /** Runs the queued background tasks and then their results on the main thread, until none is left. */
    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /**
     * A scene from 1/128 to 4 times white, light growing to the right, with stripes of half its
     * light, taken under, over and at normal exposure: the order of the editor's Show buttons.
     */
    private static String[] makeFrames(File folder) throws IOException {
        folder.mkdirs();
        double[] exposures = {0.25, 4, 1};
        String[] paths = new String[3];
        for (int f = 0; f < 3; f++) {
            int[] pixels = new int[640 * 480];
            for (int p = 0; p < pixels.length; p++) {
                double light = Math.pow(2, -7 + 9.0 * (p % 640) / 639) * ((p / 640 / 16) % 2 == 0 ? 1 : 0.5);
                int v = (int) Math.round(255 * Math.pow(Math.min(1, light * exposures[f]), 1 / 2.2));
                pixels[p] = 0xFF000000 | v << 16 | v << 8 | v * 3 / 4;
            }
            paths[f] = new File(folder, "IMG_" + f + ".jpg").getPath();
            try (FileOutputStream stream = new FileOutputStream(paths[f])) {
                Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 95, stream);
            }
        }
        return paths;
    }
}

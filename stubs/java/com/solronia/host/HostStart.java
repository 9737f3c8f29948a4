package com.solronia.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.solronia.camera.CameraActivity;
import com.solronia.camera.ui.MenuItem2;
import com.solronia.camera.ui.PasmView;
import com.solronia.camera.ui.RingMenuView;
import com.solronia.snaptrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start of the app on the host (Robolectric), which has no launcher: installs the stand-in
 * camera, starts the camera screen (CameraActivity) through create, start, resume and visible,
 * prints what it shows and writes a picture of it to camera-screen.png in the build directory.
 * Not named *Test, so only an explicit -Dtest=HostStart runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() throws Exception {
        StandInCamera.install(RuntimeEnvironment.getApplication());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class)
                .create().start().resume().visible().get();

        RingMenuView ring = activity.findViewById(R.id.ring_menu);
        System.out.println("Ring menu:");
        for (MenuItem2 item : ring.items) {
            print(item, "  ", true);
        }
        PasmView dial = activity.findViewById(R.id.pasm);
        System.out.println("PASM dial: " + (dial.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", selected mode " + dial.getTitle());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The build puts the native libraries in <build directory>/native.
        File png = new File(new File(System.getProperty("java.library.path")).getParentFile(),
                "camera-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + png);
    }

    private static void print(MenuItem2 item, String indent, boolean onRing) {
        String where = onRing ? String.format(" at %.0f deg", Math.toDegrees(item.angle)) : "";
        System.out.println(indent + item.title + (item.label != null ? " [" + item.label + "]" : "") + where);
        for (MenuItem2 child : item.items) {
            print(child, indent + "    ", false);
        }
    }
}

/*
 * Launches one screen class by name and gives the harness a 3000 ms settle whose condition never
 * holds, so the whole time passes. It then draws the window's decor view into a bitmap and writes
 * it out as a PNG.
 */
package com.melvirix.shylat.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the screen named by -Dscreen as the launcher does and saves what it shows to target/screens/NAME.png.
 * Run through .ci/screen NAME (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRun {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "Audio169437");
        AppHarness harness = new AppHarness();
        Activity activity = harness.launch(Class.forName("com.melvirix.shylat.net." + name).asSubclass(Activity.class));
        harness.settle(() -> false, 3000);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels; createBitmap throws if the
        // decor view was laid out with a zero width or height.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        harness.destroy();
    }
}

/*
 * Launches this app's launcher activity under Robolectric and saves a picture of its window. The
 * activity is found by resolving a MAIN/LAUNCHER intent against the manifest. It is then driven
 * through its start-up and the main looper is drained. Finally the decor view is drawn into a
 * bitmap and written out as a PNG.
 */
package com.ixritro.ddinitiative;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: launches the manifest's launcher activity in Robolectric, as Android
 * would, and writes its screen to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app's own activities, so a launcher activity from
        // another package cannot be picked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // Giving the intent the resolved class makes it the explicit intent the activity receives
        // from getIntent(), as it would from a real launch.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // asSubclass throws ClassCastException if the manifest's launcher entry is not an
        // Activity, so a bad manifest fails here rather than inside Robolectric.
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in order, so the window is
        // attached and laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Drains work the activity posted during start-up, so the drawn screen shows its results.
        shadowOf(activity.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.activityInfo.name + ": screen written to target/screen.png");
    }
}

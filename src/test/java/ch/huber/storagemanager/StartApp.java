/*
 * Builds whatever activity the manifest marks as launcher, with the same intent the device would
 * send, and renders its screen to a PNG under target. The order matters: register the documents
 * provider, create and show the activity, drain the main looper, then draw.
 */
package ch.huber.storagemanager;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the manifest's launcher activity under Robolectric, as
 * the device would, and writes a picture of its screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registered before the activity starts, so any startup query under the documents
        // authority reaches the local provider.
        AppTestCase.registerDocumentsProvider();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the launcher intent's component, so the test follows a change
        // of launcher in the manifest.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().visible().get();
        // Draining the main looper runs work posted during startup before the screen is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        File png = AppTestCase.writePng(activity, "start-screen");
        System.out.println("Start screen written to " + png);
    }
}

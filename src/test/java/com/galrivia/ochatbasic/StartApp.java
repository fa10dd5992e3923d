/*
 * Walks through the app screen by screen under native graphics, on a 411x891 dp xhdpi display, so
 * that real pixels can be drawn. Each pass builds and sets up the next activity, lets its
 * background work settle, and prints and captures the screen. It then starts the services queued
 * so far and takes the next started activity from the activity or the application. The walk ends
 * when nothing new was started, when the intent names no component, or after ten screens.
 */
package com.galrivia.ochatbasic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way a launcher does (not a test; run it with the README's start command):
 * the manifest's application, then its MAIN/LAUNCHER activity, then every activity and service
 * started in turn. For each screen it prints the activity and its texts and saves a PNG under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry; if it is null, the loop
        // does not run.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // The ten-screen cap stops chains of activities that keep starting one another.
        for (int screen = 1; next != null && screen <= 10; screen++) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(activityClass(next.getComponent()), next).setup();
            Activity activity = controller.get();
            settle();
            show(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            startServices(app);
            // Looks at starts made through the activity first, then at those made through the
            // application context.
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            // An intent without a component cannot be mapped to a class here, so the walk ends
            // with it.
            if (next != null && next.getComponent() == null) {
                System.out.println("started outside the app: " + next);
                next = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) throws Exception {
        // Class.forName throws if the named activity is not on the test classpath.
        return (Class<? extends Activity>) Class.forName(component.getClassName());
    }

    /**
     * Rereads the queue on each pass, so services started while others are being created are also
     * run, each with flags 0 and start id 1.
     */
    private static void startServices(Application app) throws Exception {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service: " + service.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    /**
     * Runs the main looper for one second of the app's clock while background work (AsyncTask,
     * image loading, whose delayed messages wait on that clock) finishes.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        System.out.println("screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view has its size from layout under the configured qualifiers; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    /**
     * Visits the tree depth-first, skips any subtree that is not visible, and prints only
     * non-empty texts.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

package com.galronor.treadmill;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host: Robolectric creates HomeApplication from the manifest and sets up
 * the launcher activity (or the one named by -Dactivity=<class>), lets it run -Dseconds=<n> of
 * simulated time, prints the activity in front with the texts of its visible views and saves a
 * screenshot to target/screen-<Activity>.png. The scene videos in -Dtreadmill.vr.dir are made known to
 * the host's media player (-Dvr.millis long).
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dactivity=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "");
        Class<? extends Activity> cls;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            name = found.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            name = "com.galronor.treadmill" + name;
        }
        cls = Class.forName(name).asSubclass(Activity.class);
        // the media player of the host plays the scene videos that it is told about
        File[] videos = new File(System.getProperty("treadmill.vr.dir", "/storage/card")).listFiles();
        for (File video : videos == null ? new File[0] : videos) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                    new ShadowMediaPlayer.MediaInfo(Integer.getInteger("vr.millis", 60000), 0));
        }
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        long seconds = Long.getLong("seconds", 3);
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(Long.getLong("realMillisPerTick", 10));
        }
        Activity front = activity;
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Activity: " + front.getClass().getName()
                + (next != null ? "  (started next: " + next.getComponent() + ")" : ""));
        View root = front.getWindow().getDecorView();
        printTexts(root, "  ");
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + front.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}

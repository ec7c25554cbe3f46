/*
 * Builds each screen in Robolectric and walks the chain of screens. Every activity's decor view is
 * printed depth-first, and the intent that activity started names the next class to build. The
 * walk stops at the first screen that starts nothing with an explicit component, or after eight
 * screens. Only the screenshot step is guarded, so a drawing or file error is printed rather than
 * failing the run; a failure in any screen's setup still fails it.
 */
package com.evnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B -q test -Dtest=StartApp): opens the app as the launcher does, follows
 * the screens it starts, prints each screen's visible texts and draws the last one to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        // The update check that opening runs goes to the loopback feed of the README, not to the publisher.
        AppUpdates.prefs(RuntimeEnvironment.getApplication()).edit().putString("feed", "http://127.0.0.1:8000/netvoryn-update.json").commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int screens = 1; ; screens++) {
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Eight is a hard cap, so screens that keep starting each other cannot loop forever.
            // An implicit intent has no component and so no class to build, and it ends the walk
            // too.
            if (next == null || next.getComponent() == null || screens == 8) break;
            System.out.println("-> starts " + next.getComponent().getShortClassName());
            // The started intent is passed on, so the new screen sees its action and extras.
            // asSubclass throws if the named class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        try {
            View root = activity.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero width or height, so a 0x0 view still gives a 1x1
            // image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } catch (Throwable error) {
            System.out.println("No screenshot: " + error);
        }
    }

    private static void print(View view) {
        // A hidden or gone view skips its whole subtree, so children of a hidden group are never
        // printed even when they are themselves visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button extends TextView, so buttons pass this test too and are marked with brackets.
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view instanceof Button ? "  [" : "  ") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

/*
 * Launches WelcomeScreen with a main intent under Robolectric, using native graphics on a 360x640
 * dp screen. It prints the title, the text of every visible non-empty TextView in the view tree,
 * and any activity the screen started next. It then draws the decor view into a bitmap and writes
 * it as PNG to the path given by the screen.png system property.
 */
package com.pelvaro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.client.WelcomeScreen.WelcomeScreen;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: runs the manifest's launcher activity under Robolectric, prints what its
 * screen shows and writes it to target/screen.png. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartProgram {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(WelcomeScreen.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Null when the screen started no other activity during setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Screen: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        if (next != null) {
            System.out.println("Started next: " + next.getComponent().getClassName());
        }
        // Each side is raised to at least 1 because createBitmap rejects zero widths and heights,
        // which a view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("screen.png", "target/screen.png");
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Wrote " + out);
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The same indent is passed down, so nested views print at one level.
                print(group.getChildAt(i), indent);
            }
        }
    }
}

/*
 * Runs the app under Robolectric as a tool rather than a check. It follows the chain of started
 * activities from the launcher entry, then prints and draws the last screen, with any dialog that
 * is showing, using printTexts to walk each view tree.
 */
package br.com.zenronor.sarandroid;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: launches the manifest's MAIN/LAUNCHER activity, lets the
 * splash run, follows the screens it opens, prints the screen that shows with its visible texts and
 * saves a PNG of it as target/screen.png. Not a test (surefire leaves it out); README:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // Builds and fully sets up the activity named by the intent, passing the intent so its
            // extras reach the new screen.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Advances the paused main looper's clock by three seconds so delayed posts, such as a
            // splash timer, fire before the next started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            intent = shadowOf(activity).getNextStartedActivity();
            // Starts made through the application context are recorded on the application's
            // shadow, not the activity's, so both are checked.
            if (intent == null) intent = shadowOf(app).getNextStartedActivity();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = activity.getWindow().getDecorView();
        View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        System.out.println("Screen: " + activity.getClass().getName() + (over != null ? " (with a dialog)" : ""));
        printTexts(root);
        // Width and height are clamped to at least 1 because Bitmap.createBitmap rejects zero
        // sizes, as for a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (over != null) {
            printTexts(over);
            canvas.drawColor(0x99000000);
            // Centers the dialog: with a 1080-pixel-wide root and a 900-pixel dialog, the shift is
            // (1080 - 900) / 2 = 90.
            canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        File png = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all its children, so hidden subtrees print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

/*
 * Serves a data folder through the stub server and points the app at it by committing the server
 * URL into the default shared preferences before the congress list activity is built. It then
 * pumps the main looper until no loading spinner is shown, and prints the visible text of the
 * whole window before drawing it into a PNG. Both helpers walk the view tree depth first. The
 * commit has to come before setup, because building the activity already runs its create and
 * resume steps.
 */
package pl.bramevex.myconf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.stubs.server.StubServer;

/**
 * The start command's runner (scripts/start.sh; not a test: Surefire runs it only when named with
 * -Dtest=StartApp): serves the data folder -Dstart.data with the stub server, points the app at it,
 * starts the congress list, prints its text and saves a PNG of it (-Dstart.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        StubServer stub = StubServer.start(new File(System.getProperty("start.data", "examples/data")));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ServerClient.PREFERENCE_SERVER_URL, stub.getBaseUrl()).commit();
        View screen = Robolectric.buildActivity(CongressManager.class).setup().get().getWindow().getDecorView();
        // Runs at least 100 rounds of a 20 ms sleep plus a looper idle, about 2 s, so that loads
        // can begin. After that it stops as soon as no progress bar is shown, and never runs past
        // 300 rounds (about 6 s). For example, a spinner that is gone by round 40 still leaves the
        // loop running to round 100.
        for (int i = 0; i < 300 && (i < 100 || loading(screen)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Server: " + stub.getBaseUrl() + "\n--- screen text ---\n" + text(screen) + "-------------------");
        // The bitmap is sized from the decor view as it was laid out under the configured
        // qualifiers, so the PNG is the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/congress-list.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        stub.stop();
    }

    /**
     * Is true if this view or any view under it is a ContentLoadingProgressBar that is shown.
     * isShown also needs every ancestor to be visible, so a spinner inside a hidden container does
     * not count.
     */
    private static boolean loading(View view) {
        boolean loading = view instanceof ContentLoadingProgressBar && view.isShown();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            loading |= loading(((ViewGroup) view).getChildAt(i));
        }
        return loading;
    }

    /**
     * Joins the text of each shown TextView, one per line, with a parent before its children.
     * Hidden text views are skipped, but their children are still visited when they are groups.
     */
    private static String text(View view) {
        String text = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}

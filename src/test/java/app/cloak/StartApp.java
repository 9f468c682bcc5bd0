package app.cloak;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here, as its host does it (README: `mvn test -Dtest=StartApp`): with the stub server
 * running and the app pointed at it, Robolectric launches the launcher activity, lets its work finish,
 * prints what the home screen shows and saves a screenshot to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        HomeActivity home = launchHome().get();
        View screen = home.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS); // the title's first turn
        System.out.println("Home screen of " + HomeActivity.username + " (stub server " + server.url() + ")");
        System.out.println("  title: " + text(screen, R.id.title));
        System.out.println("  drops: " + text(screen, R.id.txt_drops));
        // The decor view must already be laid out, because Bitmap.createBitmap throws for a width
        // or height of 0. The NATIVE graphics mode on the class is what makes draw() paint real
        // pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target directory must already exist, as it does after Maven builds the tests;
        // otherwise FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: target/home.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }
}

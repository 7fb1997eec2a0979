/*
 * Starts the whole app under Robolectric against a ReaderServer on loopback, then saves a picture
 * of the first screen and prints what the shelf shows. The server's address is saved before
 * MainActivity is built, and the main looper is pumped for about two seconds so that work from
 * background threads can land. The decor view is then drawn into a bitmap and written as a PNG.
 * The account text and each laid-out shelf row go to standard output. The server is stopped in
 * finally, whatever fails before it.
 */
package com.example.classicnovelsreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.ui.MainActivity;
import com.example.classicnovelsreader.utils.RemoteConfig;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ReaderServer;

/**
 * The start, not a test (the normal test run skips it): Robolectric creates App, the stand-in server runs on
 * loopback with its address saved as the server dialog saves it, MainActivity starts from the launcher intent;
 * a picture of the screen goes to target/start-screen.png and the shelf is printed.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The URL below is built from server.port(), so the port passed here never has to be known
        // in advance.
        ReaderServer server = ReaderServer.start(0, Path.of("src/main/assets"));
        try {
            // This must come before the activity is built, so that its first requests already go
            // to the loopback server.
            RemoteConfig.setServerBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port() + "/");
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            // setup() takes the activity through create, start and resume, so its layout exists
            // and its startup work has been posted.
            Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            // idle() only runs work already queued, so it is repeated with 100 ms sleeps. That
            // allows about two seconds for results posted from other threads to reach the main
            // looper.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = main.getWindow().getDecorView();
            // The size comes from the laid-out decor view, which the w360dp-h640dp qualifier
            // fixes. Drawing yields real pixels only because the class runs in NATIVE graphics
            // mode.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative, so the file lands under the working directory's target folder.
            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(((TextView) main.findViewById(R.id.tvAccount)).getText());
            RecyclerView shelf = main.findViewById(R.id.recyclerViewBooks);
            // Only rows the RecyclerView has laid out are its children, so books below the visible
            // area are not printed.
            for (int i = 0; i < shelf.getChildCount(); i++) {
                View row = shelf.getChildAt(i);
                TextView badge = row.findViewById(R.id.tv_unlisted_badge);
                // Each line holds the book name and the lock icon's content description. The
                // unlisted badge's text is added only when the badge is visible.
                System.out.println("shelf: " + ((TextView) row.findViewById(R.id.tv_book_name)).getText()
                        + " | " + row.findViewById(R.id.iv_lock_state).getContentDescription()
                        + (badge.getVisibility() == View.VISIBLE ? " | " + badge.getText() : ""));
            }
            System.out.println("screen picture: target/start-screen.png");
        } finally {
            server.stop();
        }
    }
}

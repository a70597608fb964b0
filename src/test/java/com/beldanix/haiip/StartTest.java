/*
 * Starts the app with no stored login and waits for the login destination. It then draws the whole
 * window into a PNG file and prints the destination name and every text on screen. Last, it checks
 * the destination and the version shown in the drawer header.
 */
package com.beldanix.haiip;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start, and the start command (README): the app started with no login shows the login screen; the
 * screen is written to target/start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start_without_login_shows_login_screen() throws Exception {
        AppHost.backend();
        // try-with-resources closes the host even when an assertion fails.
        try (AppHost host = AppHost.start()) {
            host.waitForScreen(R.id.loginFragment);

            View root = host.activity.getWindow().getDecorView();
            // The bitmap has the decor view's laid-out size; NATIVE graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target directory does not exist.
            try (FileOutputStream png = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            List<String> texts = AppHost.texts(root);
            System.out.println("screen: " + host.destinationName() + " -> target/start.png");
            texts.forEach(t -> System.out.println("  " + t));
            // Asserted after printing, so the printout appears even when the check fails.
            assertEquals(R.id.loginFragment, host.destination());
            NavigationView drawer = host.activity.findViewById(R.id.nav_view);
            assertEquals("v4.2", ((TextView) drawer.getHeaderView(0).findViewById(R.id.version_print)).getText().toString());
        }
    }
}

/*
 * Waits for two signals, the grid turning visible with items and the last item's loaded flag. It
 * then lets the looper run one more second before it reads the grid and draws the window. NATIVE
 * graphics mode makes Robolectric render real pixels, so the saved bitmap shows the screen as
 * drawn.
 */
package com.ralvania.cutewallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.utils.WallpaperItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app from its launcher activity against the wallpaper server's stand-in,
 * prints what the main screen shows and draws it to target/main-screen.png.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Phone.startServer(new File("stubs/wallpapers"));
        MainActivity main = Phone.launch();
        GridView grid = main.findViewById(R.id.grid_view);
        Phone.idleUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getCount() > 0
                && ((WallpaperItem) grid.getItemAtPosition(grid.getCount() - 1)).isLoaded());

        // The extra second lets main-thread work posted after the load run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Main screen: " + grid.getCount() + " wallpapers in " + grid.getNumColumns() + " columns");
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("  " + ((WallpaperItem) grid.getItemAtPosition(i)).getFileName());
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the file holds the whole window at
        // the emulated screen's resolution.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/main-screen.png");
    }
}

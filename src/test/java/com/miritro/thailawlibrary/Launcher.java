/*
 * Starts the shop server, builds MainActivity through its whole startup, then selects each
 * action-bar tab in turn. For each tab it waits until the shared DataFetcher reports no book or
 * new-book fetch running, draws the window's decor view into a bitmap and saves it as a PNG under
 * target/screens. The shop is stopped only after the last tab is written.
 */
package com.miritro.thailawlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shop.ShopServer;

/**
 * The start: runs MainActivity in Robolectric against the shop server stand-in and writes a PNG of
 * each tab's screen to target/screens/. The normal test run leaves it out; run it with
 * `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        ShopServer shop = TestSupport.startShop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            actionBar.selectTab(actionBar.getTabAt(i));
            // Both flags are polled on the same DataFetcher, so a screen is drawn only once
            // neither catalogue nor new-book loading is still under way for the tab just selected.
            TestSupport.waitFor("the tab's data", () -> !TestSupport.app().getDataFetcher().isFetchingBooks()
                    && !TestSupport.app().getDataFetcher().isFetchingNewBooks());
            TestSupport.run(500);
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Names are one-based and spaces become underscores: a second tab titled "Book Store"
            // would be saved as 2-Book_Store.png.
            File file = new File(screens, (i + 1) + "-" + actionBar.getTabAt(i).getText().toString().replace(' ', '_') + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println(file.getPath());
        }
        shop.stop();
    }
}

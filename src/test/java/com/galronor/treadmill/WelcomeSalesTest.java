/*
 * Checks the welcome and sales picture screens: which drawables each page shows for the bike and
 * elliptical device types, pictures from an external sales folder replacing built-in ones, the
 * display-mode slideshow with its exit key, and the sales-mode idle blanking. Screens are opened
 * through the home screen's welcome button after a pause and resume of home. Every picture check
 * asserts that the shown drawable's Bitmap is the very object the resource loads, relying on
 * Android's drawable cache sharing bitmaps. Pictures decoded from a file are new objects, so they
 * are told apart by their widths instead.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.Storage;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.util.StorageParam;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class WelcomeSalesTest extends AppDriver {

    @Test
    public void pagesShowThePicturesTheirTilesNameForBikeAndElliptical() {
        // In sales mode the home screen offers the welcome button that openWelcome clicks.
        StorageParam.setIsSetSales(home, true);
        for (String model : new String[]{"bike", "elliptical"}) {
            boolean bike = model.equals("bike");
            // The type is stored as the enum ordinal; U1000 selects the bike pictures and E1000
            // the elliptical ones.
            StorageParam.setDeviceType(home, (bike ? CTConstant.Device.U1000 : CTConstant.Device.E1000).ordinal());
            WelcomeSalesActivity w = openWelcome();
            assertShows(w, R.id.img_welcome_page_more, bike ? R.drawable.img_welcome_bike_1 : R.drawable.img_welcome_elliptical_1);

            click(w, R.id.img_welcome_page_more);
            assertEquals(View.VISIBLE, w.findViewById(R.id.layout_sales_about_me).getVisibility());
            // The about-me page shows two model pictures, and each opens its own features picture;
            // back returns to the two pictures.
            assertShows(w, R.id.img_sales_about_me_bg, bike ? R.drawable.img_welcome_touch_bike_r1000 : R.drawable.img_welcome_touch_elliptical_e1000);
            assertShows(w, R.id.img_sales_about_me_bg_2, bike ? R.drawable.img_welcome_touch_bike_u1000 : R.drawable.img_welcome_touch_elliptical_e1200);
            click(w, R.id.img_sales_about_me_bg);
            assertShows(w, R.id.img_about_me_dot_big, bike ? R.drawable.img_welcome_features_r1000 : R.drawable.img_welcome_features_e1000);
            click(w, R.id.btn_back);
            click(w, R.id.img_sales_about_me_bg_2);
            assertShows(w, R.id.img_about_me_dot_big, bike ? R.drawable.img_welcome_features_u1000 : R.drawable.img_welcome_features_e1200);
            click(w, R.id.btn_back);

            // highlights: each tile enlarges to its own picture, next steps through them in tile order
            click(w, R.id.btn_welcome_console_highlights);
            assertTrue(w.findViewById(R.id.layout_about_me_dot1_items).isShown());
            // Each row holds the tile's view id, the picture on the tile and the enlarged picture
            // it opens. The rows are in the order the next button steps through, with show8 coming
            // before show6 and show7.
            int[][] tiles = {
                    {R.id.img_about_me_dot1_show1, R.drawable.btn_welcome_learn_5_1, R.drawable.img_welcome_learn_5_1},
                    {R.id.img_about_me_dot1_show2, R.drawable.btn_welcome_learn_5_2, R.drawable.img_welcome_learn_5_2},
                    {R.id.img_about_me_dot1_show3, R.drawable.btn_welcome_learn_5_3,
                            bike ? R.drawable.img_welcome_learn_5_3_bike : R.drawable.img_welcome_learn_5_3_elliptical},
                    {R.id.img_about_me_dot1_show4, R.drawable.btn_welcome_learn_5_4,
                            bike ? R.drawable.img_welcome_learn_5_4_bike : R.drawable.img_welcome_learn_5_4_elliptical},
                    {R.id.img_about_me_dot1_show5, R.drawable.btn_welcome_learn_5_5,
                            bike ? R.drawable.img_welcome_learn_5_5_bike : R.drawable.img_welcome_learn_5_5_elliptical},
                    {R.id.img_about_me_dot1_show8, bike ? R.drawable.btn_welcome_learn_5_8_bike : R.drawable.btn_welcome_learn_5_8_elliptical,
                            bike ? R.drawable.img_welcome_learn_5_8_bike : R.drawable.img_welcome_learn_5_8_elliptical},
                    {R.id.img_about_me_dot1_show6, R.drawable.btn_welcome_learn_5_6, R.drawable.img_welcome_learn_5_6},
                    {R.id.img_about_me_dot1_show7, R.drawable.btn_welcome_learn_5_7,
                            bike ? R.drawable.img_welcome_learn_5_7_bike : R.drawable.img_welcome_learn_5_7_elliptical},
            };
            for (int[] tile : tiles) {
                assertShows(w, tile[0], tile[1]);
            }
            click(w, R.id.img_about_me_dot1_show1);
            // Next is clicked only between pictures, never after the last one, and must be shown
            // before each click.
            for (int i = 0; i < tiles.length; i++) {
                assertShows(w, R.id.img_about_me_dot_big, tiles[i][2]);
                if (i < tiles.length - 1) {
                    assertTrue(w.findViewById(R.id.img_about_me_dot1_text_2_next).isShown());
                    click(w, R.id.img_about_me_dot1_text_2_next);
                }
            }
            // The first back leaves the enlarged picture for the tiles; the next two go back
            // through the about-me page to the welcome page.
            click(w, R.id.btn_back);
            assertTrue(w.findViewById(R.id.layout_about_me_dot1_items).isShown());
            click(w, R.id.btn_back);
            click(w, R.id.btn_back);
            assertEquals(View.VISIBLE, w.findViewById(R.id.layout_welcome_page).getVisibility());
            // Back on the welcome page finishes the activity; returnHome hands control back so the
            // next model starts from home.
            click(w, R.id.img_welcome_page_back);
            assertTrue(w.isFinishing());
            returnHome(w);
        }
    }

    /**
     * With Chinese as the device language, the pictures are looked up under the sales folder's cn
     * subfolder.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void salesFolderPicturesReplaceTheBuiltInOnes() throws IOException {
        StorageParam.setIsSetSales(home, true);
        // the device's language is Chinese: <external storage>/sales/cn/
        File folder = new File(Storage.EXTERNAL + "/sales/cn");
        folder.mkdirs();
        String[] names = {"img_welcome_bike_1.png", "img_welcome_features_u1000.png", "img_welcome_learn_5_2.png"};
        for (int i = 0; i < names.length; i++) {
            // Widths 31, 32 and 33 tell each replacement apart from the built-in pictures and from
            // each other.
            writePng(new File(folder, names[i]), 31 + i);
        }
        try {
            WelcomeSalesActivity w = openWelcome();
            // The device type is not set here, so the bike pictures are expected. Width 31 proves
            // the file was used, while the back picture, which has no file, stays built-in.
            assertEquals(31, shown(w, R.id.img_welcome_page_more).getWidth());
            assertShows(w, R.id.img_welcome_page_back, R.drawable.img_welcome_bike_2);
            click(w, R.id.img_welcome_page_more);
            click(w, R.id.img_sales_about_me_bg_2);
            // The second about-me picture opens features_u1000, replaced here by the 32 px file.
            assertEquals(32, shown(w, R.id.img_about_me_dot_big).getWidth());
            click(w, R.id.btn_back);
            click(w, R.id.btn_welcome_console_highlights);
            click(w, R.id.img_about_me_dot1_show2);
            // Tile 2 opens learn_5_2, replaced by the 33 px file.
            assertEquals(33, shown(w, R.id.img_about_me_dot_big).getWidth());
        } finally {
            // The files are removed even when an assertion fails, so later tests see the built-in
            // pictures; the folder itself is left in place.
            for (String name : names) {
                new File(folder, name).delete();
            }
        }
    }

    @Test
    public void displayOnlyRotatesAndExitsByKeyAndSalesIdleBlanks() {
        // display mode: the home screen's sleep opens the pictures, which change every 5 s
        StorageParam.setIsOpenDisplayMode(home, true);
        // Calling the callback directly stands for the home screen's sleep timer firing.
        home.callback();
        run(200);
        WelcomeSalesActivity w = next(home);
        run(500);
        assertEquals(View.VISIBLE, w.findViewById(R.id.layout_welcome_random_page).getVisibility());
        ImageView random = w.findViewById(R.id.img_welcome_random);
        Object first = random.getDrawable();
        assertNotNull(first);
        // Just over the 5 s interval; assertNotSame compares drawable objects, so any newly set
        // drawable counts as a change.
        run(5100);
        assertNotSame(first, random.getDrawable());
        // the exit key (98 on the bike)
        BoardStandIn.pressKey(98);
        run(300);
        assertTrue(w.isFinishing());
        returnHome(w);

        // sales mode without display mode: ten minutes idle blank the screen, a touch wakes it
        StorageParam.setIsOpenDisplayMode(home, false);
        StorageParam.setIsSetSales(home, true);
        w = openWelcome();
        // Stands for the ten-minute idle timer firing, without waiting for it.
        w.callback();
        run(200);
        // readPB3IO reads 0 while the screen is blanked and 1 once the touch wakes it.
        assertEquals(0, SystemBrightManager.readPB3IO());
        assertEquals(View.VISIBLE, w.findViewById(R.id.layout_welcome_random_page).getVisibility());
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5), with down time and event time both now, is enough to
        // wake the screen.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        w.dispatchTouchEvent(e);
        run(200);
        assertEquals(1, SystemBrightManager.readPB3IO());
        assertEquals(View.GONE, w.findViewById(R.id.layout_welcome_random_page).getVisibility());
        click(w, R.id.img_welcome_page_back);
        assertTrue(w.isFinishing());
    }

    /** Opens the welcome screens with the home screen's welcome button (on in sales mode). */
    private WelcomeSalesActivity openWelcome() {
        // Runs home's pause and resume path after the flags were stored, before its welcome button
        // is clicked.
        pause(home);
        resume(home);
        WelcomeSalesActivity w = open(home, R.id.btn_welcome);
        run(800);
        return w;
    }

    private static Bitmap shown(Activity screen, int id) {
        ImageView view = screen.findViewById(id);
        assertTrue(view.isShown());
        // Fails on the visibility assertion first; a drawable that is not a BitmapDrawable fails
        // here with a ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void assertShows(Activity screen, int id, int drawable) {
        Bitmap expected = ((BitmapDrawable) screen.getDrawable(drawable)).getBitmap();
        // The failure message is the resource's entry name, so a mismatch names the picture that
        // was expected.
        assertSame(screen.getResources().getResourceEntryName(drawable), expected, shown(screen, id));
    }

    private static void writePng(File file, int width) throws IOException {
        // Each picture is a plain RGB image 20 px tall; only its width is used to identify it.
        ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
    }
}

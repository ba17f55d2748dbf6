/*
 * Runs the launcher activity once under Robolectric with native graphics and reports what the
 * screens show. start() brings up the stub server; for the mall flavour it first writes a changed
 * configuration and runs the application's onCreate again. It then builds the activity that the
 * package's launch intent names and lets the main looper run for a while before each look. Views
 * are found by resource name through getIdentifier, texts() flattens a view tree into quoted
 * strings, and screenshot() draws the decor view into a PNG.
 */
package com.selbelix.engine.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.root.SideMenuTabBarController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app in Robolectric, the host, from the manifest's launcher
 * activity, with the stub server; prints what the screen shows and saves a screenshot to
 * target/start.png (target/start-menu.png: the side menu open; target/start-contact.png: the
 * Contact tab's form). Not a test: the normal test run leaves it out.
 * With -Dflavor=mall it runs the mall flavour: the configuration as downloaded, naming "appFlavor"
 * mall; it searches the mall for "b", prints the rows and saves target/start-mall.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        stubserver.StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        boolean mall = "mall".equals(System.getProperty("flavor"));
        if (mall) {
            // The copy goes under the app's files dir, and its parent folders are created first.
            File copy = new File(context.getFilesDir(), "bundle/config.plist");
            copy.getParentFile().mkdirs();
            String bundled = new String(context.getAssets().open("app/config.plist").readAllBytes(), "UTF-8");
            // String.replace changes every "<string>standalone</string>" in the bundled file to
            // mall, not just the first.
            Files.write(copy.toPath(), bundled.replace("<string>standalone</string>", "<string>mall</string>").getBytes("UTF-8"));
            // onCreate runs again before any activity is built, so start-up happens with the copy
            // in place.
            RuntimeEnvironment.getApplication().onCreate();
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, so it follows whatever the manifest
        // marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // 50 rounds of a 100 ms sleep plus a looper idle give about 5 s for work done off the main
        // thread, such as stub server answers, to post back.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int id = context.getResources().getIdentifier("toolbarTitle", "id", context.getPackageName());
        System.out.println("Toolbar title: '" + ((TextView) activity.findViewById(id)).getText() + "'");
        System.out.println("Tabs: " + texts(activity.findViewById(context.getResources().getIdentifier("tabStrip", "id", context.getPackageName()))));
        ListView menu = activity.findViewById(context.getResources().getIdentifier("sideMenuList", "id", context.getPackageName()));
        // getView(i, null, menu) builds every row from the adapter, whether or not it is on
        // screen.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("Side menu row " + i + ": " + texts(menu.getAdapter().getView(i, null, menu)));
        }
        screenshot(activity, "target/start.png");
        if (mall) {
            ((SideMenuTabBarController) activity).showBackMenu();
            ((TextView) activity.findViewById(context.getResources().getIdentifier("editTextSearch", "id", context.getPackageName()))).setText("b");
            // About 3 s more for the search results to arrive and show.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Mall search 'b': " + texts(activity.findViewById(context.getResources().getIdentifier("searchResultList", "id", context.getPackageName()))));
            screenshot(activity, "target/start-mall.png");
            ((SideMenuTabBarController) activity).hideBackMenu();
        }
        DrawerLayout drawer = activity.findViewById(context.getResources().getIdentifier("drawerLayout", "id", context.getPackageName()));
        // Opening without animation makes the drawer open at once; 100 ms of looper time lets it
        // lay out before the screenshot.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screenshot(activity, "target/start-menu.png");
        // the Contact tab shows the form (module 21)
        drawer.closeDrawer(Gravity.START, false);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(context.getResources().getIdentifier("tabStrip", "id", context.getPackageName()))).getChildAt(0);
        tabs.getChildAt(2).performClick();
        View pager = activity.findViewById(context.getResources().getIdentifier("viewPager", "id", context.getPackageName()));
        // Each of the 40 rounds sleeps 25 ms, steps the pager's scroll and runs about one 16 ms
        // frame of looper time.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            pager.computeScroll(); // the pager's scroll settles only as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        System.out.println("Contact tab, form: " + texts((View) ModuleManager.getInstance().findModule(21, null)));
        screenshot(activity, "target/start-contact.png");
        stubserver.StubServer.stop();
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero width or height, so the window
        // must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static String texts(View view) {
        // A TextView, including a Button or EditText, gives its text in quotes plus a space;
        // groups are walked depth-first in child order, and any other view gives "". A group
        // holding "A" and "B" gives "'A' 'B' ".
        if (view instanceof TextView) return "'" + ((TextView) view).getText() + "' ";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }
}

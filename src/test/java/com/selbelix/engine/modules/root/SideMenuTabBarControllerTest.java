/*
 * Starts the root activity as the launcher would, from the bundled configuration, and checks the
 * toolbar and tab strip. It also covers the side menu with its loaded categories, popups, back
 * handling, the back menu, update notifications, toolbar dragging and the stored last-opened time.
 * Tests edit module maps of the loaded configuration, found by Id, before calling launch, which
 * builds and sets up the activity and then idles. Side-menu helpers read the adapter's titles and
 * click rows by title. Other helpers map module ids to their controllers, with tab positions 0 to
 * 2 served by modules 2 to 4. A test that launches a second time first destroys the previous
 * activity and reloads the configuration, so earlier edits do not carry over.
 */
package com.selbelix.engine.modules.root;

import com.selbelix.engine.EngineTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbelix.engine.ModuleController;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.SlideAnimation;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.PageController;
import com.wix.touch.visualizer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

/** The root screen, started as Android starts the launcher activity, from the bundled configuration. */
public class SideMenuTabBarControllerTest extends EngineTestCase {

    /** A page that keeps the events it is sent. */
    public static class Recorder extends PageController {
        /**
         * Event names in arrival order, so tests can check that one event came before another.
         */
        final List<String> events = new ArrayList<String>();

        public Recorder(Context context) {
            super(context);
        }

        @Override
        public void onEvent(String event, Object data, Module sender) {
            events.add(event);
        }

        @Override
        public void populateOptionsMenu(Menu menu) {
            // Adds exactly one item, which the toolbar test counts to tell this page's menu from a
            // pushed page's.
            menu.add("Recorder");
        }
    }

    static HashMap<String, Object> module(int id) {
        // Scans the "modules" list for the entry whose "Id" matches; if none matches, it returns
        // null and callers that chain get() would fail.
        for (Object m : ValueParser.toList(AppConfig.getInstance().getConfiguration().get("modules"))) {
            if (ValueParser.toInteger(ValueParser.toMap(m).get("Id")) == id) return ValueParser.toMap(m);
        }
        return null;
    }

    static HashMap<String, Object> rootProperties() {
        // The properties of module 1, which these tests treat as the root screen's settings such
        // as Tabs, StartupTab and SideMenuSections.
        return ValueParser.toMap(module(1).get("Properties"));
    }

    /**
     * Kept so a test can pause, stop and destroy the activity before launching another or to
     * trigger pause handling.
     */
    ActivityController<SideMenuTabBarController> controller;

    SideMenuTabBarController launch(Intent intent) {
        controller = Robolectric.buildActivity(SideMenuTabBarController.class, intent).setup();
        // setup() takes the activity through create, start and resume; idle(0) then lets work
        // posted during start-up run before assertions.
        idle(0);
        return controller.get();
    }

    SideMenuTabBarController launch() {
        return launch(null);
    }

    /** DrawerLayout's animation settles only through computeScroll under Robolectric. */
    static void settle(DrawerLayout drawer) {
        // Forty rounds, each driving the scroller and then idling 16, so a drawer open or close
        // runs to its end before isDrawerOpen is read.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            idle(16);
        }
    }

    static List<String> rows(SideMenuTabBarController a) {
        List<String> rows = new ArrayList<String>();
        // Titles in adapter order, including section headers and the " " separator row, not only
        // clickable items.
        for (SideMenuTabBarController.SideMenuItem item : a.sideMenuAdapter.getItems()) rows.add(item.getTitle());
        return rows;
    }

    static View row(SideMenuTabBarController a, int position) {
        ListView list = a.findViewById(R.id.sideMenuList);
        // Builds a fresh view from the adapter, with no recycled view, so styling can be checked
        // without the list having laid out that row.
        return list.getAdapter().getView(position, null, list);
    }

    static void click(SideMenuTabBarController a, String title) {
        ListView list = a.findViewById(R.id.sideMenuList);
        // When the whole content scrolls, the header is list position 0 and every title sits one
        // position later; an unknown title gives index -1, which becomes a click on -1 or on the
        // header.
        list.performItemClick(null, rows(a).indexOf(title) + (a.scrollEntireContent ? 1 : 0), 0);
        idle(0);
    }

    /** The controller of the module: the tab modules 2, 3 and 4 are the tabs' roots. */
    static ModuleController controller(SideMenuTabBarController a, int moduleId) {
        // The module is looked up with the activity as context; tab roots and popup modules both
        // come back as ModuleControllers.
        return (ModuleController) ModuleManager.getInstance().getModule(moduleId, a);
    }

    static NavigationController tab(SideMenuTabBarController a, int position) {
        // Tab position 0 maps to module 2, 1 to module 3 and 2 to module 4.
        return controller(a, position + 2).navigationController;
    }

    @Test
    public void startShowsToolbarTabsAndSideMenu() throws Exception {
        SideMenuTabBarController a = launch();
        assertEquals(0xFF3F51B5, ((ColorDrawable) a.getToolbar().getBackground()).getColor());
        assertEquals(0xFF3F51B5, ((ColorDrawable) a.tabStrip.getBackground()).getColor());
        assertEquals(0xFF2F3C87, a.getWindow().getStatusBarColor());
        // text tabs, white on the dark title bar
        ViewGroup tabs = (ViewGroup) a.tabStrip.getChildAt(0);
        // Three text tabs, one per configured tab.
        assertEquals(3, tabs.getChildCount());
        assertEquals("Store", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(0xFFFFFFFF, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
        assertEquals(0, a.viewPager.getCurrentItem());
        // The active controller is the first tab's navigation controller, matching the pager's
        // item 0.
        assertSame(tab(a, 0), a.getActiveController());
        // sections, items, the loaded categories (and "all") at their place, the separator, the header view
        await(() -> rows(a).size() == 10);
        assertEquals(List.of("Browse", "Home", "About us", "Categories", "All products", "Shirts", "Shoes", "Hats", " ", "Contact"), rows(a));
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(a, 0).findViewById(R.id.textviewLabel)).getTypeface());
        assertTrue(((ImageView) row(a, 1).findViewById(R.id.imageviewIcon)).getDrawable() != null);
        // Row 8 is the separator, drawn with its own background colour.
        assertEquals(0xFFF0F0F0, ((ColorDrawable) row(a, 8).getBackground()).getColor());
        LinearLayout header = a.findViewById(R.id.sideMenuHeaderContainer);
        assertEquals(1, header.getChildCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, a.drawerLayout.getDrawerLockMode(a.findViewById(R.id.sideMenuContainer)));
    }

    @Test
    public void configurationVariants() {
        // icon tabs, tinted; a tab without an icon keeps its title; the startup tab
        rootProperties().remove("AndroidTabLabels");
        rootProperties().put("StartupTab", 1);
        // Scrolling the entire content makes the header the list's row 0 and pushes "Browse" to
        // row 1.
        ValueParser.toMap(module(1).get("AppData")).put("SideMenuScrollEntireContent", true);
        SideMenuTabBarController a = launch();
        ViewGroup tabs = (ViewGroup) a.tabStrip.getChildAt(0);
        assertTrue(((ImageView) tabs.getChildAt(0)).getDrawable().getColorFilter() != null);
        assertEquals("Contact", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals(1, a.viewPager.getCurrentItem());
        assertSame(tab(a, 1), a.getActiveController());
        // The toolbar title changes through an animation, so time is advanced before it is read.
        idle(400);
        assertEquals("Store", a.toolbarTitle.getText().toString());
        // the header scrolls as row 0
        assertSame(a.findViewById(R.id.sideMenuHeaderContainer), row(a, 0));
        assertEquals("Browse", ((TextView) row(a, 1).findViewById(R.id.textviewLabel)).getText().toString());
        // The activity is torn down before relaunching, so two root activities never run at once.
        controller.pause().stop().destroy();

        // an out-of-range startup tab gives tab 0; no side-menu sections lock the drawer
        AppConfig.getInstance().load(RuntimeEnvironment.getApplication());
        // With three tabs, 7 is out of range and start-up falls back to tab 0.
        rootProperties().put("StartupTab", 7);
        rootProperties().remove("SideMenuSections");
        a = launch();
        assertEquals(0, a.viewPager.getCurrentItem());
        View menu = a.findViewById(R.id.sideMenuContainer);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, a.drawerLayout.getDrawerLockMode(menu));
        // With no side-menu sections the drawer is locked closed, so neither the menu key nor the
        // home button opens it.
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle(a.drawerLayout);
        assertFalse(a.drawerLayout.isDrawerOpen(menu));
        controller.pause().stop().destroy();

        // no tabs: the root screen starts without pages
        AppConfig.getInstance().load(RuntimeEnvironment.getApplication());
        rootProperties().remove("Tabs");
        // Removing Tabs leaves the pager adapter with zero pages instead of failing to start.
        assertEquals(0, launch().viewPager.getAdapter().getCount());
    }

    @Test
    public void tabsSideMenuPopupAndBack() {
        SideMenuTabBarController a = launch();
        ViewGroup tabs = (ViewGroup) a.tabStrip.getChildAt(0);
        ModuleController home = controller(a, 2);
        // another tab: the previous one is deactivated, the new one linked and resumed
        tabs.getChildAt(1).performClick();
        idle(0);
        assertSame(tab(a, 1), a.getActiveController());
        assertFalse(home.isActive());
        assertSame(home, tab(a, 1).getLinkedController());
        assertTrue(controller(a, 3).isActive());
        // reselecting pops to the root
        PageController pushed = (PageController) ModuleManager.getInstance().createModule(5, a, false, null);
        a.presentController(pushed, tab(a, 1), false);
        assertSame(pushed, tab(a, 1).getTopViewController());
        tabs.getChildAt(1).performClick();
        idle(0);
        assertSame(controller(a, 3), tab(a, 1).getTopViewController());

        // a side-menu item with an affinity selects its tab
        click(a, "Home");
        assertEquals(0, a.viewPager.getCurrentItem());
        // one with a module outside the tabs shows as the popup
        click(a, "About us");
        NavigationController popup = (NavigationController) a.getActiveController();
        assertSame(controller(a, 5), popup.getRootViewController());
        assertTrue(controller(a, 5).popupState.isActive());
        assertEquals(View.VISIBLE, a.popupContainer.getVisibility());

        // back pops, then closes the popup, then leaves
        a.presentController(pushed, popup, false);
        a.onBackPressed();
        assertSame(controller(a, 5), popup.getTopViewController());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertSame(tab(a, 0), a.getActiveController());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void toolbarFollowsNavigation() {
        // Making module 3 a Recorder gives the second tab a single menu item for the menu-size
        // checks.
        module(3).put("Type", Recorder.class.getName());
        SideMenuTabBarController a = launch();
        idle(400);
        assertEquals("Home", a.toolbarTitle.getText().toString());
        ((ViewGroup) a.tabStrip.getChildAt(0)).getChildAt(1).performClick();
        idle(400);
        assertEquals("Store", a.toolbarTitle.getText().toString());
        assertEquals(1, a.getToolbar().getMenu().size());
        // A page pushed with the title "Details" takes over the toolbar title. The private
        // drawerOpen field reads true and the menu is empty while it is shown.
        ModuleManager.getInstance().openModule(5, (Module) controller(a, 3), false, "Details");
        idle(400);
        assertEquals("Details", a.toolbarTitle.getText().toString());
        assertTrue((Boolean) ReflectionHelpers.getField(a, "drawerOpen"));
        assertEquals(0, a.getToolbar().getMenu().size());
        // Popping back to the tab root restores the tab's title and sets drawerOpen back to false.
        a.onBackPressed();
        idle(400);
        assertEquals("Store", a.toolbarTitle.getText().toString());
        assertFalse((Boolean) ReflectionHelpers.getField(a, "drawerOpen"));
        // the popup's title, then the tab's again when it closes
        ModuleManager.getInstance().openModule(7, a, false, "All");
        idle(400);
        assertEquals("All", a.toolbarTitle.getText().toString());
        assertTrue((Boolean) ReflectionHelpers.getField(a, "drawerOpen"));
        a.onBackPressed();
        idle(400);
        assertEquals("Store", a.toolbarTitle.getText().toString());
        // a side-menu row shown as the popup is named by the row, not by its last opening
        click(a, "About us");
        idle(400);
        assertEquals("About us", a.toolbarTitle.getText().toString());
    }

    @Test
    public void addToCartSpriteLandsAtTheCart() {
        SideMenuTabBarController a = launch();
        View sprite = a.findViewById(R.id.addToCartSprite);
        View parent = (View) sprite.getParent();
        List<String> arrived = new ArrayList<String>();
        // Two flights in a row check that every animation ends at the same spot and that the
        // callback runs once per flight.
        for (int flight = 1; flight <= 2; flight++) {
            a.animateAddToCart(a.findViewById(R.id.btnAbout), () -> arrived.add("added"));
            idle(600);
            // The sprite lands at the top right of its parent: left plus translation equals the
            // parent's width minus the sprite's width, and top plus translation is 0.
            assertEquals(parent.getWidth() - sprite.getLayoutParams().width, sprite.getLeft() + sprite.getTranslationX(), 0.5);
            assertEquals(0, sprite.getTop() + sprite.getTranslationY(), 0.5);
            assertEquals(flight, arrived.size());
        }
    }

    @Test
    public void homeAndMenuKeyToggleTheDrawer() {
        SideMenuTabBarController a = launch();
        View menu = a.findViewById(R.id.sideMenuContainer);
        // The home button opens the drawer; each menu-key press then toggles it, closing and then
        // opening again.
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle(a.drawerLayout);
        assertTrue(a.drawerLayout.isDrawerOpen(menu));
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle(a.drawerLayout);
        assertFalse(a.drawerLayout.isDrawerOpen(menu));
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle(a.drawerLayout);
        assertTrue(a.drawerLayout.isDrawerOpen(menu));
        // back closes the open drawer before anything else
        a.onBackPressed();
        settle(a.drawerLayout);
        assertFalse(a.drawerLayout.isDrawerOpen(menu));
        assertFalse(a.isFinishing());
    }

    @Test
    public void categoriesOpenTheirModuleAndReloadWhenTheNetworkReturns() throws Exception {
        StubServer.stop();
        SideMenuTabBarController a = launch();
        // With the server stopped, the sleep lets the failing categories request finish; the menu
        // then has six rows and no categories.
        Thread.sleep(300);
        idle(0);
        assertEquals(6, rows(a).size());
        StubServer.start();
        // A connectivity broadcast makes the activity request the categories again, and the menu
        // grows to ten rows with "All products" at index 4.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> rows(a).size() == 10);
        assertEquals(4, rows(a).indexOf("All products"));
        // a category opens the special-items module for it, on the tab of its affinity
        click(a, "Shoes");
        assertEquals(1, a.viewPager.getCurrentItem());
        Module shoes = (Module) tab(a, 1).getTopViewController();
        assertEquals(Integer.valueOf(6), shoes.getModuleData().id);
        assertEquals("shoes", shoes.getModuleData().properties.get("CategoryId"));
    }

    @Test
    public void theAllEntryStaysWhenTheLimitCutsTheCategories() throws Exception {
        // A limit of 2 on the categories section keeps "Shirts" and "Shoes" and drops "Hats",
        // while "All products" stays, which gives nine rows.
        ValueParser.toMap(ValueParser.toList(rootProperties().get("SideMenuSections")).get(1)).put("MaxNumOfSpecialItems", 2);
        SideMenuTabBarController a = launch();
        await(() -> rows(a).size() == 9);
        assertEquals(List.of("Browse", "Home", "About us", "Categories", "All products", "Shirts", "Shoes", " ", "Contact"), rows(a));
        controller.pause().stop().destroy();

        // a menu of one untitled categories section gets the categories when they come
        HashMap<String, Object> categories = ValueParser.toMap(ValueParser.toList(rootProperties().get("SideMenuSections")).get(1));
        categories.remove("Title");
        // The menu is left with one untitled categories section, so no section header row is
        // added.
        rootProperties().put("SideMenuSections", new ArrayList<Object>(List.of(categories)));
        SideMenuTabBarController b = launch();
        // The adapter is awaited as well because with only this section it can be missing until
        // the categories arrive.
        await(() -> b.sideMenuAdapter != null && rows(b).size() == 3);
        assertEquals(List.of("All products", "Shirts", "Shoes"), rows(b));
    }

    @Test
    public void backMenuAndNotifications() throws Exception {
        // visualizerEnabled is set so that tapping the toolbar click area opens the back menu in
        // this test.
        AppConfig.getInstance().getConfiguration().put("visualizerEnabled", true);
        module(2).put("Type", Recorder.class.getName());
        SideMenuTabBarController a = launch();
        Recorder home = (Recorder) controller(a, 2);
        View toolbar = a.findViewById(R.id.btnToolBarClickArea);
        // Opening the back menu slides the content down by the menu's height and locks the drawer
        // closed; a second tap reverses both.
        toolbar.performClick();
        idle(600);
        assertTrue(a.isBackMenuActive());
        assertEquals(a.backMenu.getHeight(), a.contentContainer.getTranslationY(), 0.5);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, a.drawerLayout.getDrawerLockMode(a.findViewById(R.id.sideMenuContainer)));
        toolbar.performClick();
        idle(600);
        assertFalse(a.isBackMenuActive());
        assertEquals(0, a.contentContainer.getTranslationY(), 0.5);
        // On closing, the home page gets HideEvent before DisplayEvent.
        assertTrue(home.events.indexOf("HideEvent") >= 0 && home.events.indexOf("HideEvent") < home.events.indexOf("DisplayEvent"));

        // the update broadcast shows the notification; its close hides it
        a.sendBroadcast(new Intent("required_update_detected"));
        idle(400);
        assertEquals(View.VISIBLE, a.notificationContainer.getVisibility());
        a.findViewById(R.id.btnCloseNotification).performClick();
        idle(400);
        assertEquals(View.GONE, a.notificationContainer.getVisibility());
        // its click refreshes: the updated configuration is read again and makes the engine and the screen anew
        File downloaded = new File(a.getFilesDir(), "bundle/config.plist");
        downloaded.getParentFile().mkdirs();
        String bundled = new String(a.getAssets().open("app/config.plist").readAllBytes(), "UTF-8");
        // Writes a downloaded configuration with a changed ecommerce URL, so after the refresh,
        // category requests go to the v2 path.
        Files.write(downloaded.toPath(), bundled.replace("18089/ecommerce<", "18089/ecommerce/v2<").getBytes("UTF-8"));
        a.sendBroadcast(new Intent("required_update_detected"));
        idle(400);
        // Tapping the message refreshes: visualizerEnabled, set only in memory above, is gone, a
        // new root module is in place, and categories are fetched from the new URL.
        a.findViewById(R.id.lblNotificationMessage).performClick();
        idle(400);
        assertFalse(a.notificationVisible);
        assertNull(AppConfig.getInstance().getConfiguration().get("visualizerEnabled"));
        assertNotSame(a, AppDelegate.getInstance().getRootModule());
        await(() -> !StubServer.requests("/ecommerce/v2/categories").isEmpty());
    }

    @Test
    public void pushIntentAboutToolbarTabsTitleAndPagerTouch() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SideMenuTabBarController.class).putExtra("message", "Sale today");
        SideMenuTabBarController a = launch(push);
        // A "message" extra in the launch intent is shown in an alert dialog.
        assertEquals("Sale today", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        a.findViewById(R.id.btnAbout).performClick();
        assertEquals("Version 7.3.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // toolbar drag, settle and reset
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) a.getToolbar().getLayoutParams();
        int height = a.getToolbar().getMeasuredHeight();
        View screen = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The finger moves from y 300 to 270, and the toolbar's top margin follows the 30-pixel
        // drag to -30.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 280, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 270, 0));
        assertEquals(-30, params.topMargin);
        // Releasing mid-way starts a SlideAnimation, which is cleared so the margin can be set by
        // hand.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 270, 0));
        assertTrue(a.getToolbar().getAnimation() instanceof SlideAnimation);
        a.getToolbar().clearAnimation();
        params.topMargin = 0;
        // From a margin of 0, moving by -10.7 gives -10 and returns true. Moving by 20 stops at 0
        // and moving by -1000 stops at -height, and both return false.
        assertTrue(a.moveToolbar(-10.7f));
        assertEquals(-10, params.topMargin);
        assertFalse(a.moveToolbar(20));
        assertEquals(0, params.topMargin);
        assertFalse(a.moveToolbar(-1000));
        assertEquals(-height, params.topMargin);
        // At the fully hidden position animateToolbar returns false; after moving halfway back it
        // returns true and starts a SlideAnimation.
        assertFalse(a.animateToolbar());
        a.moveToolbar(height / 2);
        assertTrue(a.animateToolbar());
        assertTrue(a.getToolbar().getAnimation() instanceof SlideAnimation);
        a.getToolbar().clearAnimation();
        a.resetToolbarPosition();
        // Resetting leaves the top margin at 1 - height, as this test expects.
        assertEquals(1 - height, params.topMargin);

        // tabs hide and show; the title fades to the new one
        a.setTabsHidden(true);
        idle(400);
        assertEquals(View.GONE, a.tabStrip.getVisibility());
        assertEquals(0, a.viewPager.getTranslationY(), 0.5);
        a.setTabsHidden(false);
        idle(400);
        assertEquals(View.VISIBLE, a.tabStrip.getVisibility());
        // The title fades to the new text and ends fully opaque.
        a.animateTitle("Cart");
        idle(400);
        assertEquals("Cart", a.toolbarTitle.getText().toString());
        assertEquals(1, a.toolbarTitle.getAlpha(), 0.01);

        // modules stop and allow the pager's swipes
        ModuleManager.getInstance().postEvent("StopPagerTouch", null, null);
        assertTrue(((Integer) ReflectionHelpers.getField(a.viewPager, "mGroupFlags") & 0x80000) != 0);
        ModuleManager.getInstance().postEvent("AllowPagerTouch", null, null);
        assertEquals(0, (Integer) ReflectionHelpers.getField(a.viewPager, "mGroupFlags") & 0x80000);
    }

    @Test
    public void lastOpenedTimestampIsKept() {
        long start = System.currentTimeMillis();
        launch();
        PersistentStorageFactory storage = PersistentStorageFactory.getInstance();
        // Start-up stores a timestamp no earlier than the test's start under the shared storage
        // scope.
        assertTrue((Long) storage.get("last-opened-timestamp", Long.class, StorageScope.Shared) >= start);
        // Overwriting it with 5 and pausing shows that pause stores a current timestamp again.
        storage.put(5L, "last-opened-timestamp", Long.class, StorageScope.Shared);
        controller.pause();
        assertTrue((Long) storage.get("last-opened-timestamp", Long.class, StorageScope.Shared) >= start);
    }
}

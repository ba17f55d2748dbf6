/*
 * Runs the mall search view inside the root activity against the stub server's catalogue, covering
 * result sections, picking and loading an app, failed or already-installed picks, the done action,
 * closing mid-load and the search toggle. Before each test, the bundled configuration is rewritten
 * into the downloaded path with the flavour switched to mall. The app is restarted, the mall and
 * configuration singletons are emptied, and the activity is launched. The search view is taken
 * from its back menu, and a receiver logs every configuration-update broadcast. Helpers type
 * queries, fetch result rows, join the analytics bodies the stub server received and read the
 * latest alert dialog. Results arrive asynchronously, so checks wait with await.
 */
package com.selbelix.engine.helpers;

import com.selbelix.engine.EngineTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selbelix.engine.cart.CartSession;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.MallManager;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.modules.root.SideMenuTabBarController;
import com.wix.touch.visualizer.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The mall search, from the launcher activity in the mall flavour (the configuration as
 * downloaded, naming "appFlavor" mall), against the stub server's mall catalogue.
 */
public class MallSearchViewTest extends EngineTestCase {

    /**
     * App ids served by the stub catalogue; tests compare them with installed apps, the current
     * app id and the bodies of notification requests.
     */
    static final String FLOWERS = "3c1f6a52-0d1e-4c1b-9a51-6f0a4c9e1a01";
    static final String PIZZA = "3c1f6a52-0d1e-4c1b-9a51-6f0a4c9e1a03";
    static final String SUSHI = "3c1f6a52-0d1e-4c1b-9a51-6f0a4c9e1a04";

    Application app;
    File downloaded;
    SideMenuTabBarController activity;
    MallSearchView search;
    /**
     * Each update broadcast as its action suffix plus its Progress extra, in arrival order; tests
     * compare the whole list through its toString.
     */
    final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void startInTheMallFlavour() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The file is written before app.onCreate below, so the restart reads the mall-flavoured
        // configuration rather than the standalone one.
        downloaded = new File(app.getFilesDir(), "bundle/config.plist");
        downloaded.getParentFile().mkdirs();
        String bundled = new String(app.getAssets().open("app/config.plist").readAllBytes(), "UTF-8");
        // Only the exact standalone string element is swapped; if the asset lacked it, the written
        // file would keep its bundled flavour.
        Files.write(downloaded.toPath(), bundled.replace("<string>standalone</string>", "<string>mall</string>").getBytes("UTF-8"));
        app.onCreate();
        // Emptying the installed apps and the configuration keeps earlier tests from leaking an
        // installed app or an app id; the later assertNull(getAppId()) checks depend on this.
        MallManager.getInstance().getApps().clear();
        AppConfig.getInstance().clear();
        activity = Robolectric.buildActivity(SideMenuTabBarController.class).setup().get();
        search = ((MallOptionsMenu) activity.findViewById(R.id.backMenu)).searchView;
        IntentFilter filter = new IntentFilter("com.selbelix.confUpdateStart");
        filter.addAction("com.selbelix.confUpdateProgress");
        filter.addAction("com.selbelix.confUpdateComplete");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the first 13 characters, the "com.selbelix." prefix, and appends the
                // Progress extra, or -1 when it is absent: "com.selbelix.confUpdateProgress" with
                // 100 becomes "confUpdateProgress100", and a start without the extra becomes
                // "confUpdateStart-1".
                broadcasts.add(intent.getAction().substring(13) + intent.getIntExtra("Progress", -1));
            }
        }, filter);
        // Discards requests made during start-up, so later counts and analytics checks see only
        // what each test triggers.
        StubServer.clearRequests();
    }

    /**
     * Setting the text is enough to start a search; callers then await the results instead of
     * pressing a button.
     */
    void type(String query) {
        search.searchEditText.setText(query);
    }

    /**
     * Yields null until the RecyclerView has laid out that position, which is why the tests await
     * row(n) != null before reading it.
     */
    MallSearchView.ResultHolder row(int position) {
        return (MallSearchView.ResultHolder) ((RecyclerView) search.findViewById(R.id.searchResultList)).findViewHolderForAdapterPosition(position);
    }

    String text(int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }

    String events() {
        StringBuilder s = new StringBuilder();
        // Joins every analytics body since the last clear, so a contains check matches an event
        // anywhere in that run.
        for (StubServer.Recorded r : StubServer.requests("/selbelixAnalytics")) s.append(r.body);
        return s.toString();
    }

    String latestError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet; otherwise "title: message", the form the
        // expected error strings are built in.
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void typingListsTheMatchingAppsBySection() throws Exception {
        // Marking the sushi app installed is what makes its row read "Sushi Bar (Installed)"
        // below.
        MallManager.getInstance().getApps().add(new MallManager.MallApp(SUSHI));
        type("b");
        // Four items means two section headers and one app under each; the icon is awaited as well
        // because row icons load after the rows appear.
        await(() -> search.items.size() == 4 && row(3) != null && row(1).iconView.getDrawable() != null);
        assertEquals("Shops", row(0).sectionTitleView.getText().toString());
        assertEquals("Book Corner", row(1).nameView.getText().toString());
        assertEquals("books.mall.example", row(1).urlView.getText().toString());
        assertEquals(View.GONE, row(1).iconProgress.getVisibility());
        assertEquals("Restaurants", row(2).sectionTitleView.getText().toString());
        assertEquals("Sushi Bar (Installed)", row(3).nameView.getText().toString());
        assertTrue(events().contains("\"event\":\"mall-search\"") && events().contains("\"query\":\"b\""));

        // One section lists its apps without a header.
        type("FLOWER");
        // A query matching a single section gives only the app item, with no header, so the count
        // is 1.
        await(() -> search.items.size() == 1);
        assertEquals("Flower Shop", search.items.get(0).getApp().getName());

        // An answer for an older query is dropped.
        search.onSearchResults("b", Collections.<MallManager.Section>emptyList());
        assertEquals(1, search.items.size());

        type("zzz");
        await(() -> search.items.isEmpty() && search.noResultsLabel.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.mall_no_results), search.noResultsLabel.getText().toString());

        // With the server down, the search fails and the no-results label shows the connectivity
        // error in place of the no-results text.
        StubServer.stop();
        type("pizza");
        await(() -> search.noResultsLabel.getText().toString().equals(app.getString(R.string.network_connectivity_error)));
        StubServer.start();

        type("b");
        await(() -> search.items.size() == 4);
        // Clearing the query empties both the items and the adapter at once, with no await needed.
        type("");
        assertTrue(search.items.isEmpty());
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.searchResultList)).getAdapter().getItemCount());
    }

    @Test
    public void pickingAnAppLoadsItAndMakesItTheCurrentApp() throws Exception {
        type("flower");
        await(() -> row(0) != null);
        // The registration count is taken before the click, so the later rise can only come from
        // loading the picked app.
        int registrations = StubServer.requests("/notifications/registrations").size();
        row(0).itemView.performClick();
        assertEquals(View.VISIBLE, search.loadingContainer.getVisibility());
        assertEquals("Flower Shop", text(R.id.lblLoadingAppTitle));

        await(() -> MallManager.getInstance().isAppInstalled(FLOWERS));
        // A successful load sends exactly one progress broadcast, at 100, between start and
        // complete.
        assertEquals("[confUpdateStart-1, confUpdateProgress100, confUpdateComplete-1]", broadcasts.toString());
        assertEquals(FLOWERS, AppConfig.getInstance().getAppId());
        assertEquals(FLOWERS, MallManager.getInstance().getCurrentApp().getAppId());
        assertEquals(View.VISIBLE, search.screenshotContainer.getVisibility());
        assertNotNull(search.screenshotImage.getDrawable());
        assertTrue(events().contains("\"source\":\"Search-flowers\"") && events().contains("\"event\":\"mall-app-loaded\""));
        await(() -> StubServer.requests("/notifications/registrations").size() > registrations);
        await(() -> !StubServer.requests("/notifications/topics").isEmpty());
        // The topics body lists the newly opened app as the only subscribed app.
        assertTrue(StubServer.requests("/notifications/topics").get(0).body.contains("\"apps\":[\"" + FLOWERS + "\"]"));

        // After the update delay the root screen takes up the app's configuration.
        assertTrue(new String(Files.readAllBytes(downloaded.toPath()), "UTF-8").contains("Flower Shop"));
        // The root screen is replaced: a new current activity appears, and the configuration's
        // instance id becomes the app's.
        await(() -> FLOWERS.equals(AppConfig.getInstance().getAppInstanceId()) && AppDelegate.getInstance().getCurrentActivity() != activity);
        assertEquals(FLOWERS, CartSession.getInstance().getAppInstanceId());

        // A restart keeps the opened app.
        MallManager.getInstance().getApps().clear();
        // Emptying the list and rerunning onCreate shows that the installed app is restored at
        // start, not only held in memory.
        app.onCreate();
        assertTrue(MallManager.getInstance().isAppInstalled(FLOWERS));
    }

    @Test
    public void anAppThatDoesNotLoadOrIsInstalledIsNotOpened() throws Exception {
        type("sushi");
        await(() -> row(0) != null);
        row(0).itemView.performClick();
        await(() -> latestError() != null);
        assertEquals(app.getString(R.string.error) + ": " + app.getString(R.string.mall_load_error), latestError());
        // A failed load sends start and complete with no progress broadcast in between.
        assertEquals("[confUpdateStart-1, confUpdateComplete-1]", broadcasts.toString());
        assertNull(AppConfig.getInstance().getAppId());
        assertFalse(MallManager.getInstance().isAppInstalled(SUSHI));
        assertNull(search.selectedApp);
        await(() -> search.loadingContainer.getVisibility() == View.GONE && search.findViewById(R.id.searchContainer).getVisibility() == View.VISIBLE);

        // An app already installed is not loaded again: picking it closes the back menu, leaves no
        // selection and makes no request under /mall/apps/.
        MallManager.getInstance().getApps().add(new MallManager.MallApp(FLOWERS));
        activity.showBackMenu();
        type("flower");
        await(() -> row(0) != null && row(0).nameView.getText().toString().startsWith("Flower Shop"));
        // Clearing requests right before the click lets the empty check cover only what the click
        // causes.
        StubServer.clearRequests();
        row(0).itemView.performClick();
        assertFalse(activity.isBackMenuActive());
        assertNull(search.selectedApp);
        assertTrue(StubServer.requests("/mall/apps/").isEmpty());
    }

    @Test
    public void startSearchOpensTheFirstAppOrClosesWithTheError() throws Exception {
        // A query with no results makes startSearch report the load error, then hide the loading
        // container.
        search.startSearch("zzz", "Banner");
        await(() -> latestError() != null);
        assertEquals(app.getString(R.string.error) + ": " + app.getString(R.string.mall_load_error), latestError());
        await(() -> search.loadingContainer.getVisibility() == View.GONE);

        // With "p" the first result is the flower shop, so it is installed while the pizza app,
        // also matching, is not.
        search.startSearch("p", "Banner");
        assertEquals(View.VISIBLE, search.loadingContainer.getVisibility());
        await(() -> MallManager.getInstance().isAppInstalled(FLOWERS));
        assertFalse(MallManager.getInstance().isAppInstalled(PIZZA));
        assertTrue(events().contains("\"source\":\"Banner\""));
    }

    @Test
    public void doneOpensTheFirstAppAndCloseSearchKeepsTheConfiguration() throws Exception {
        byte[] mall = Files.readAllBytes(downloaded.toPath());
        type("b");
        await(() -> search.items.size() == 4);
        // With four items the done action picks nothing; it opens an app only when exactly one
        // result is shown.
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(search.selectedApp);
        type("flower");
        await(() -> search.items.size() == 1);
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(FLOWERS, search.selectedApp.getId());

        // Closed while the configuration downloads: nothing of the app stays.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                search.closeSearch();
            }
        }, new IntentFilter("com.selbelix.confUpdateStart"));
        await(() -> broadcasts.contains("confUpdateStart-1") && search.loadingContainer.getVisibility() == View.GONE);
        assertNull(search.selectedApp);
        // The config request is still made once, but its result must not be applied.
        await(() -> StubServer.requests("/mall/apps/" + FLOWERS + "/config").size() == 1);
        // Advancing the main looper two seconds lets any pending update step run; the broadcasts,
        // file, app id, installed list and current activity must all stay unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[confUpdateStart-1]", broadcasts.toString());
        assertEquals(new String(mall, "UTF-8"), new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));
        assertNull(AppConfig.getInstance().getAppId());
        assertFalse(MallManager.getInstance().isAppInstalled(FLOWERS));
        assertEquals(activity, AppDelegate.getInstance().getCurrentActivity());

        // picked again from the same results, it is tracked under the same source
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A second pick from the same results logs "Search-flowers" again; the indexOf/lastIndexOf
        // check proves two occurrences, and the next line proves the query is not appended twice
        // to the source.
        await(() -> events().indexOf("Search-flowers") != events().lastIndexOf("Search-flowers"));
        assertFalse(events().contains("Search-flowersflowers"));
    }

    @Test
    public void theSearchButtonTogglesTheSearchInput() throws Exception {
        View toolbar = search.findViewById(R.id.searchWelcomeToolBar);
        search.searchButtonImage.performClick();
        // Opening slides the welcome toolbar up and sets the search icon drawable to level 5000;
        // closing returns both to 0.
        await(() -> toolbar.getTranslationY() < 0 && search.searchIconDrawable.getLevel() == 5000);
        search.searchButtonImage.performClick();
        await(() -> toolbar.getTranslationY() == 0 && search.searchIconDrawable.getLevel() == 0);
    }
}

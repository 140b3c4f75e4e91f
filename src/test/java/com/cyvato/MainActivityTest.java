/*
 * Drives MainActivity under Robolectric and checks what a user sees: start-up settings, drawer and
 * options-menu navigation, sharing, exit, pull-to-refresh, the progress bar, load errors,
 * connectivity broadcasts, link routing and the back key. start() builds the activity from the
 * package's launch intent before each test, keeps the active network so setOnline can remove and
 * restore it, and seeds the WebView history with the main URL. The helpers do what Robolectric's
 * WebView and drawer do not do themselves: visit records history, idle settles the drawer, and
 * loadError fires the client's error callback.
 */
package com.cyvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import java.security.Permission;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Every drawer page must equal MAIN or start with MAIN plus a slash, so this has to match the
     * activity's start URL.
     */
    static final String MAIN = "https://www.quizhub.example";
    /**
     * Local asset expected after a load error; the refresh, broadcast and error tests recognise it
     * only by this exact URL.
     */
    static final String ERROR_PAGE = "file:///android_asset/ConnectionError.htm";
    static final String NO_INTERNET = "No internet connection.";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    DrawerLayout drawer;
    ConnectivityManager cm;
    /**
     * Captured once while online, so that setOnline(true) restores this same network after
     * setOnline(false) has removed it.
     */
    NetworkInfo network;

    @Before
    public void start()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher activity is not MainActivity, since every test
        // here assumes that class.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.MyWebView);
        drawer = activity.findViewById(R.id.drawer_layout);
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        // Each test starts online; the offline cases come from calling setOnline(false)
        // afterwards.
        assertTrue(activity.isConnected());
        // Records the main page as committed, so that later visits leave a page behind them to go
        // back to.
        shadowOf(web).pushEntryToHistory(MAIN);
    }

    void setOnline(boolean online)
    {
        // A null active network means no connection; going online puts back the network captured
        // in start().
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    String loaded()
    {
        return shadowOf(web).getLastLoadedUrl();
    }

    // Robolectric's WebView keeps no history of its own: a page that the engine would commit is pushed here.
    void visit(String url)
    {
        web.loadUrl(url);
        shadowOf(web).pushEntryToHistory(url);
    }

    // Robolectric draws no frames: the drawer's settling, done in the draw pass, is run here.
    void idle()
    {
        // Advances the main looper clock by one second so that delayed tasks run before the drawer
        // is settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll steps the drawer's settle animation, as a draw pass would; the following
        // idle then runs whatever that step posted.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void selectDrawerItem(int id)
    {
        // Opened without animation so the drawer is open at once, and the closing assert proves
        // that selecting the item closed it.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fires the navigation listener as a tap on the item would.
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    Intent sentThroughChooser()
    {
        // Consumes the next started intent, so each share must happen before its own call to this
        // helper.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    void loadError(String failingUrl)
    {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which matches the name-not-resolved description
        // passed with it.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", failingUrl);
    }

    @Test
    public void startShowsTheMainPageInAFullScreenWebView()
    {
        // Full screen is checked through the window's FLAG_FULLSCREEN bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        // The cookie string stored for MAIN must contain AppCookie.
        assertTrue(CookieManager.getInstance().getCookie(MAIN).contains("AppCookie"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertEquals(MAIN, loaded());
    }

    @Test
    public void eachDrawerItemLoadsItsPageAndClosesTheDrawer()
    {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Of 33 items, Recommend opens a chooser instead of loading a page, so 32 are selected and
        // each must load a distinct URL; adding an item changes both counts.
        assertEquals(33, menu.size());
        Set<String> pages = new HashSet<String>();
        for (int i = 0; i < menu.size(); i++)
        {
            int id = menu.getItem(i).getItemId();
            if (id == R.id.Recommend)
                continue;
            selectDrawerItem(id);
            // The slash keeps a host such as MAIN + "x.com" from passing as a site page.
            assertTrue(loaded().equals(MAIN) || loaded().startsWith(MAIN + "/"));
            pages.add(loaded());
        }
        assertEquals(32, pages.size());
        // After the loop, two fixed cases pin the Sudoku path and check that Home returns to MAIN.
        selectDrawerItem(R.id.Sudoku);
        assertEquals(MAIN + "/puzzles/sudoku/", loaded());
        selectDrawerItem(R.id.Home);
        assertEquals(MAIN, loaded());
    }

    @Test
    public void offlineDrawerAndOptionsItemsOnlyToast()
    {
        setOnline(false);
        selectDrawerItem(R.id.Sudoku);
        assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Three toasts, one each from the drawer item, About and Share; the page stays MAIN and no
        // intent starts, so offline these items only toast.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(MAIN, loaded());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void optionsItemsLoadTheAppPages()
    {
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        assertEquals(MAIN + "/app/feedback/", loaded());
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(MAIN + "/app/search/", loaded());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(MAIN + "/app/about/", loaded());
    }

    @Test
    public void shareAndRecommendSendTheStoreLink()
    {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent send = sentThroughChooser();
        assertEquals("QuizHub", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String storeLink = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only the Play Store prefix is checked; the full link is then compared with the one
        // Recommend sends.
        assertTrue(storeLink.startsWith("https://play.google.com/store/apps/details?id="));

        // Loading a page first shows that Recommend leaves the current page as it is.
        web.loadUrl(MAIN + "/puzzles/sudoku/");
        selectDrawerItem(R.id.Recommend);
        assertEquals(storeLink, sentThroughChooser().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MAIN + "/puzzles/sudoku/", loaded());
    }

    @Test
    public void shareThisPageSendsTheSitePageElseTheMainUrl()
    {
        web.loadUrl(MAIN + "/database/questions-and-answers/");
        shadowOf(activity).clickMenuItem(R.id.link_share);
        assertEquals(MAIN + "/database/questions-and-answers/", sentThroughChooser().getStringExtra(Intent.EXTRA_TEXT));
        // For a page off the site, the shared text falls back to MAIN.
        web.loadUrl("https://www.google.com/search?q=quiz");
        shadowOf(activity).clickMenuItem(R.id.link_share);
        assertEquals(MAIN, sentThroughChooser().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitMovesTheTaskBackAndEndsTheProcess()
    {
        // An array, so that the anonymous SecurityManager can write the exit status.
        final int[] status = {0};
        // checkExit records the code and throws, so System.exit cannot end the test JVM;
        // checkPermission is empty so every other check passes.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission perm)
            {
            }

            @Override
            public void checkExit(int code)
            {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try
        {
            shadowOf(activity).clickMenuItem(R.id.action_exit);
        }
        catch (SecurityException expected)
        {
        }
        finally
        {
            // Removed in finally, so later tests run without it even if the click throws something
            // else.
            System.setSecurityManager(null);
        }
        // Exit code 1 is expected, along with moving the task back and killing the process.
        assertEquals(1, status[0]);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pullToRefreshReloadsOrLeavesTheErrorPageWhenOnline()
    {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        pull.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A refresh on a normal page reloads exactly once and stops the spinner.
        assertFalse(swipe.isRefreshing());

        visit(MAIN + "/sudoku/");
        // History is now MAIN, /sudoku/, ERROR_PAGE: offline, a refresh stays on the error page;
        // online, it goes back to /sudoku/.
        visit(ERROR_PAGE);
        setOnline(false);
        pull.onRefresh();
        assertEquals(ERROR_PAGE, web.getUrl());
        setOnline(true);
        pull.onRefresh();
        assertEquals(MAIN + "/sudoku/", web.getUrl());

        // With history cleared, the error page has nothing behind it, so a refresh loads MAIN; the
        // reload count stays at 1, so no error-page case used reload.
        web.clearHistory();
        visit(ERROR_PAGE);
        pull.onRefresh();
        assertEquals(MAIN, loaded());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void progressBarShowsBelowHundredAndHidesAtHundred()
    {
        ProgressBar bar = activity.findViewById(R.id.Pbar);
        // Both branches: 100 hides the bar, and 40 shows it with progress set to 40.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void loadErrorStepsOverTheFailedPageAndShowsTheErrorPage()
    {
        visit(MAIN + "/sudoku/");
        loadError(MAIN + "/sudoku/");
        // One goBack removes the failed page from history before the error page loads.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(ERROR_PAGE, loaded());
    }

    @Test
    public void connectivityBroadcastReachesTheActivityUntilItIsDestroyed()
    {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        setOnline(false);
        visit(ERROR_PAGE);
        activity.sendBroadcast(change);
        // Idling delivers the broadcast on the main looper.
        idle();
        assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
        // Offline, the broadcast toasts and leaves the error page in place.
        assertEquals(ERROR_PAGE, web.getUrl());

        setOnline(true);
        activity.sendBroadcast(change);
        idle();
        // Online, the broadcast moves from the error page to MAIN without a second toast.
        assertEquals(MAIN, web.getUrl());
        assertEquals(1, ShadowToast.shownToastCount());

        controller.pause().stop().destroy();
        // After destroy, no receiver for the action may remain registered, so the activity must
        // unregister during teardown.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(change));
    }

    @Test
    public void siteAndGoogleLinksStayAndOthersGoToAnotherApp()
    {
        String[] stay = {MAIN + "/java-programming/", "https://accounts.google.com/x", "https://www.google.co.in/search"};
        for (String url : stay)
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String[] leave = {"https://www.example.org/quiz", "mailto:help@quizhub.example", "tel:12345"};
        for (String url : leave)
        {
            // Every other URL is handled by starting ACTION_VIEW with that same URL.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // No installed app handles the link: the app stays on its page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), an unresolved startActivity throws, yet this call still
        // returns true, so the activity must handle that failure.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, leave[0]));
        assertEquals(MAIN, web.getUrl());
    }

    @Test
    public void backClosesTheDrawerGoesBackOnlineOrAsksTwiceBeforeLeaving()
    {
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle();
        // With the drawer open, back only closes it.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        visit(MAIN + "/database/");
        activity.onBackPressed();
        // Online with history, back returns to the previous page.
        assertEquals(MAIN, web.getUrl());

        activity.onBackPressed();
        // At MAIN with nothing behind it, the first press only toasts.
        assertEquals("Click BACK again to exit.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        // After 2.1 s the earlier press has expired, so this press toasts again instead of
        // finishing; the exit window is shorter than 2.1 s.
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // Waits out the last press before the offline case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        visit(MAIN + "/database/");
        setOnline(false);
        activity.onBackPressed();
        assertEquals("No Internet. Click BACK again to exit.", ShadowToast.getTextOfLatestToast());
        // Offline, back does not go back even with history: it toasts and stays on the page.
        assertEquals(MAIN + "/database/", web.getUrl());
        activity.onBackPressed();
        // A second press within the window finishes the activity.
        assertTrue(activity.isFinishing());
    }
}

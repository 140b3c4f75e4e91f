/*
 * Hosts a full-screen WebView that shows one quiz website, with a navigation drawer and an options
 * menu that load fixed paths under the site's base URL, and a swipe gesture that refreshes the
 * page. A failed page load is replaced by a bundled error page. The activity registers itself as a
 * listener of a connectivity broadcast receiver in onCreate and releases it in onDestroy. Its
 * networkAvailable callback, like pageRefresh, leaves the error page once a connection exists.
 * Links whose host is outside a short allowed list go to other apps, and Back first walks WebView
 * history, then needs a second press within two seconds to leave.
 */
package com.cyvato;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener , NetworkStateReceiver.NetworkStateReceiverListener
{
    /**
     * Shared by every handler below, so it is only usable after onCreate has assigned it.
     */
    WebView MyWebView;
    SwipeRefreshLayout MySwipe;
    /**
     * Used only for the session cookie and the first load in onCreate; later navigation builds on
     * txtMainUrl, which holds the same value.
     */
    String currentUrl="https://www.quizhub.example";
    /**
     * Local asset loaded by onReceivedError; the other methods recognise it by the substring
     * "ConnectionError.htm" in the current URL.
     */
    String errorUrl="file:///android_asset/ConnectionError.htm";
    String txtMainUrl="https://www.quizhub.example";
    String appStoreUrl="https://play.google.com/store/apps/details?id=com.example.quizhub";
    /**
     * True when the next qualifying Back press should only warn; a delayed task in onBackPressed
     * resets it to true after 2000 ms.
     */
    private boolean firstBackPress=true;
    private NetworkStateReceiver networkStateReceiver;
    String txtBackConfirm="Click BACK again to exit.";
    String txtNoIntConfirm="No Internet. Click BACK again to exit.";

    /**
     * Listener callback for the receiver registered in onCreate. It acts only while the error page
     * is showing, and then only if isConnected also reports a live network.
     */
    @Override
    public void networkAvailable()
    {
        if(MyWebView.getUrl().indexOf("ConnectionError.htm")>0)
        {
            if (isConnected())
            {
                // onReceivedError pushes the error page on top of the page before the failure, so
                // going back restores that page; with no history the site's main page is loaded
                // instead.
                if (MyWebView.canGoBack())
                    MyWebView.goBack();
                else
                    MyWebView.loadUrl(txtMainUrl);
            }
        }
    }

    @Override
    public void networkUnavailable()
    {
        Toast.makeText(this,"No internet connection.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network,
     * and true only when the active network reports it is connected.
     */
    public boolean isConnected()
    {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null && info.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Builds the UI, configures the WebView and starts the first load; the receiver is registered
     * first so connectivity callbacks can reach this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Window features must be requested before setContentView adds content, otherwise Android
        // rejects the request.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        MySwipe = findViewById(R.id.swiperefresh);
        final ProgressBar Pbar = findViewById(R.id.Pbar);
        MyWebView = findViewById(R.id.MyWebView);

        // Each run starts the WebView without cached pages, back history, SSL decisions, saved
        // form data or find-in-page highlights.
        MyWebView.clearCache(true);
        MyWebView.clearHistory();
        MyWebView.clearSslPreferences();
        MyWebView.clearFormData();
        MyWebView.clearMatches();
        // Installed before loadUrl so the link filtering in MyWebViewClient and this error
        // handling cover the very first page load.
        MyWebView.setWebViewClient(new MyWebViewClient()
        {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
            {
                try
                {
                    // Any exception from stopping the load is ignored so the error page is still
                    // shown.
                    webView.stopLoading();
                }
                catch (Exception e)
                {
                }
                // Stepping back and then loading the error page leaves the error page as the
                // newest history entry, directly above the last good page, which is what the
                // goBack calls in networkAvailable and pageRefresh rely on.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                webView.loadUrl(errorUrl);

                super.onReceivedError(webView, errorCode, description, failingUrl);
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        // Drops session cookies left from earlier runs before the app's own cookie is set.
        cookieManager.removeSessionCookie();
        cookieManager.setAcceptCookie(true);
        String cookieString = "AppCookie='VER_1.1';";
        // Set for currentUrl before the first load so the initial request already carries it.
        cookieManager.setCookie(currentUrl, cookieString);

        MyWebView.getSettings().setJavaScriptEnabled(true);
        MyWebView.getSettings().setAppCacheEnabled(true);
        MyWebView.getSettings().setBuiltInZoomControls(true);
        MyWebView.getSettings().setDisplayZoomControls(false);
        MyWebView.loadUrl(currentUrl);

        MyWebView.setWebChromeClient(new WebChromeClient()
        {

            // Shows the bar while loading and hides it when loading finishes. For example, a
            // report of 40 makes a hidden bar visible and sets it to 40, and a later report of 100
            // hides it again.
            public void onProgressChanged(WebView view, int progress)
            {
                if (progress < 100 && Pbar.getVisibility() == ProgressBar.GONE)
                {
                    Pbar.setVisibility(ProgressBar.VISIBLE);
                }

                Pbar.setProgress(progress);

                if (progress == 100)
                {
                    Pbar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        MySwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner is stopped at once; loading progress is shown by the progress
                // bar instead.
                MySwipe.setRefreshing(false);
                pageRefresh();
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }
    /**
     * Undoes the listener and receiver registration made in onCreate.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);
    }

    /**
     * On the error page it behaves like networkAvailable but does nothing while offline; on any
     * other page it reloads the current page.
     */
    public void pageRefresh()
    {
        if(MyWebView.getUrl().indexOf("ConnectionError.htm")>0)
        {
            if (isConnected())
            {
                if (MyWebView.canGoBack())
                    MyWebView.goBack();
                else
                    MyWebView.loadUrl(txtMainUrl);
            }
        }
        else
        {
            MyWebView.reload();
        }
    }

    /**
     * Decides which links the WebView opens itself and which go to another app.
     */
    public class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bReturn = false;
            // Links without a host (mailto:, tel:, ...) are handed to other apps
            String host = Uri.parse(url).getHost();
            if (host != null && (host.endsWith("quizhub.example") || host.endsWith("google.com") || host.endsWith("google.co.in")))
            {
                bReturn = false;
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try
                {
                    view.getContext().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // No installed app handles this link: stay on the current page
                }
                // Returning true stops the WebView from loading the URL itself, whether or not
                // another app took it.
                bReturn = true;
            }
            return bReturn;
        }
    }

    /**
     * Order of checks: close an open drawer first, then step back through WebView history when
     * online and history exists, otherwise apply the press-twice-to-exit rule.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (!isConnected() || !MyWebView.canGoBack())
        {
            if (firstBackPress)
            {
                firstBackPress = false;
                // Online is only reached here with no history, so the plain exit text is shown.
                // Offline with history gives the no-internet text, because Back would not go back
                // in that case. Offline without history gives the plain text.
                String msgTemp=isConnected()?txtBackConfirm:(MyWebView.canGoBack()?txtNoIntConfirm:txtBackConfirm);
                Toast.makeText(this, msgTemp, Toast.LENGTH_SHORT).show();
                // If a second press does not come within 2000 ms, the flag is reset and the next
                // press only warns again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstBackPress = true;
                    }
                }, 2000);
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            MyWebView.goBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Exit is handled before the connectivity check, so it works offline; every other item needs a
     * connection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String appName="QuizHub";
        int id = item.getItemId();
        if (id == R.id.action_exit)
        {
            // The task is sent to the background and the process is ended rather than the activity
            // being finished.
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
        if (!isConnected())
        {
            Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            switch (id) {
                case R.id.action_feedback:
                    MyWebView.loadUrl(txtMainUrl+"/app/feedback/");
                    break;
                case R.id.action_search:
                    MyWebView.loadUrl(txtMainUrl+"/app/search/");
                    break;
                case R.id.action_about:
                    MyWebView.loadUrl(txtMainUrl+"/app/about/");
                    break;
                case R.id.action_share:
                    try
                    {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, appName);
                        i.putExtra(Intent.EXTRA_TEXT, appStoreUrl);
                        startActivity(Intent.createChooser(i, "Tell a friend:"));
                    }
                    catch (Exception e) {
                    }
                    break;
                case R.id.link_share:
                    try
                    {
                        String tmpShareUrl=txtMainUrl;
                        // Only a URL containing the base URL is shared; on the local error page or
                        // any other address, the main site URL is shared instead.
                        if(MyWebView.getUrl().indexOf(txtMainUrl)>-1)
                        {
                            tmpShareUrl=MyWebView.getUrl();
                        }
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, appName+" Learning App");
                        i.putExtra(Intent.EXTRA_TEXT, tmpShareUrl);
                        startActivity(Intent.createChooser(i, "Share this page:"));
                    }
                    catch (Exception e) {
                    }
                    break;
                default:
                    // Unknown items are passed to the superclass, whose result is returned in
                    // place of true.
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }


    /**
     * Returns true in every case, including when the device is offline and only a notice is shown.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        if (!isConnected())
        {
            Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // The drawer is closed on both branches so the notice is not hidden behind it.
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            // Handle navigation view item clicks here.
            int intMenuID = item.getItemId();
            // Each case below replaces this value with a path starting with "/", so the base
            // prefix is added once at the end.
            String txtResult = txtMainUrl;

            switch (intMenuID)
            {
                case R.id.CSE:
                    txtResult ="/computer-science/questions-and-answers/";
                    break;
                case R.id.CSharp_Programming:
                    txtResult ="/c-sharp-programming/questions-and-answers/";
                    break;
                case R.id.Civil_Engineering:
                    txtResult ="/civil-engineering/questions-and-answers/";
                    break;
                case R.id.Mechanical_Engineering:
                    txtResult ="/mechanical-engineering/questions-and-answers/";
                    break;
                case R.id.ECE:
                    txtResult ="/electronics-and-communication-engineering/questions-and-answers/";
                    break;
                case R.id.EEE:
                    txtResult ="/electrical-engineering/questions-and-answers/";
                    break;
                case R.id.Read_more:
                    txtResult ="/engineering/";
                    break;
                case R.id.Biotechnology:
                    txtResult ="/biotechnology/questions-and-answers/";
                    break;
                case R.id.Biochemical:
                    txtResult ="/biochemical-engineering/questions-and-answers/";
                    break;
                case R.id.Biochemistry:
                    txtResult ="/biochemistry/questions-and-answers/";
                    break;
                case R.id.Microbiology:
                    txtResult ="/microbiology/questions-and-answers/";
                    break;
                case R.id.C_Programming:
                    txtResult ="/c-programming/questions-and-answers/";
                    break;
                case R.id.CPP_Programming:
                    txtResult ="/cpp-programming/questions-and-answers/";
                    break;
                case R.id.Java_Programming:
                    txtResult ="/java-programming/questions-and-answers/";
                    break;
                case R.id.Database:
                    txtResult ="/database/questions-and-answers/";
                    break;
                case R.id.Networking:
                    txtResult ="/networking/questions-and-answers/";
                    break;
                case R.id.Puzzles:
                    txtResult ="/puzzles/number-puzzles/";
                    break;
                case R.id.Sudoku:
                    txtResult ="/puzzles/sudoku/";
                    break;
                case R.id.Arithmetic_Aptitude:
                    txtResult ="/aptitude/questions-and-answers/";
                    break;
                case R.id.Logical_Reasoning:
                    txtResult ="/logical-reasoning/questions-and-answers/";
                    break;
                case R.id.Verbal_Reasoning:
                    txtResult ="/verbal-reasoning/questions-and-answers/";
                    break;
                case R.id.Nonverbal_Reasoning:
                    txtResult ="/non-verbal-reasoning/questions-and-answers/";
                    break;
                case R.id.Data_Interpretation:
                    txtResult ="/data-interpretation/questions-and-answers/";
                    break;
                case R.id.Verbal_Ability:
                    txtResult ="/verbal-ability/questions-and-answers/";
                    break;
                case R.id.HR_Interview:
                    txtResult ="/hr-interview/questions-and-answers/";
                    break;
                case R.id.Technical_Interview:
                    txtResult ="/technical/interview-questions-and-answers/";
                    break;
                case R.id.Group_Discussion:
                    txtResult ="/group-discussion/topics-with-answers/";
                    break;
                case R.id.General_Knowledge:
                    txtResult ="/general-knowledge/questions-and-answers/";
                    break;
                case R.id.Current_Affairs:
                    txtResult ="/current-affairs/questions-and-answers/";
                    break;
                case R.id.Placement_Papers:
                    txtResult ="/placement-papers/companies/";
                    break;
                case R.id.Online_Tests:
                    txtResult ="/online-test/categories/";
                    break;
                case R.id.Home:
                    // Home and the default case give an empty path, so the main page itself is
                    // loaded.
                    txtResult ="";
                    break;
                case R.id.Recommend:
                    try
                    {
                        String appName="QuizHub";

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, appName);
                        i.putExtra(Intent.EXTRA_TEXT, appStoreUrl);
                        startActivity(Intent.createChooser(i, "Recommend this App:"));
                    }
                    catch (Exception e) {
                    }
                    break;
                default:
                    txtResult ="";
            }
            txtResult=txtMainUrl+txtResult;
            // Recommend has already opened a share chooser, so no page is loaded for it.
            if (intMenuID != R.id.Recommend)
            {
                MyWebView.loadUrl(txtResult);
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }
}

/*
 * Runs a paged reader: root pages are one menu fragment per visible DBMenuItem from Realm, sorted
 * by pos, each paired with a tab at the same index. Opening an asset, the preferences or the SAM
 * login pushes a detail page after the current one, parking later root pages in cachedfragments
 * and growing trackdepth and shareintents; paging back pops one level, and depth 0 restores the
 * parked pages. Startup seeds the fixed Search and Saved items, deletes assets no section lists,
 * then downloads the menu to replace stored items below pos 1000. Listener methods give fragments
 * HTML pieces, ads, analytics, calendar export and saved state.
 */
package com.ixtadex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        MainActivityMenuFragment.MainActivityMenuFragmentListener,
        MainActivityAssetFragment.MainActivityAssetFragmentListener,
        MainActivitySAMFragment.MainActivitySAMFragmentListener {
    /**
     * Name of the highlighted root tab with any lock mark stripped; empty until SelectRootMenu
     * first sets it, and UpdateMenu always rebuilds while it is empty.
     */
    private String selectedmenuitem = "";
    /**
     * Number of ShowNetworkSpinner calls not yet matched by HideNetworkSpinner; the spinner stays
     * visible while it is above zero.
     */
    private int networkspinnercount = 0;
    /**
     * Count of detail pages stacked after the root pages; 0 means the user is on a root page. Each
     * push method adds one, and onPageSelected removes one as the user pages back.
     */
    private int trackdepth = 0;
    /**
     * Index of the pager page last reported by onPageSelected; push methods append after it, and
     * the back paths move to the page one below it.
     */
    private int currpage = 0;
    /**
     * Set when the tabs must be rebuilt: by menu changes seen while a detail page is open, by
     * SetSAMPassed and by ManagePreferences. onPageSelected runs UpdateMenu when it finds this set
     * at depth 0.
     */
    private boolean updatemenu = true;
    private boolean showsettingsbutton = true;
    private boolean showsharebutton = false;
    private MainPagerAdapter pageradapter;
    /**
     * Root pages that sat after the current page when a detail page was pushed; they are taken out
     * so the detail page is the pager's last page, and appended back in order once depth returns
     * to 0.
     */
    private ArrayList<Fragment> cachedfragments;
    /**
     * One entry per stacked detail page, newest last; a push adds null and SetShareIntent fills
     * the newest entry for the share action.
     */
    private ArrayList<Intent> shareintents;
    /**
     * Every menu item sorted by pos; as a live result it follows Realm writes, and its change
     * listener drives the tab rebuild.
     */
    private RealmResults<DBMenuItem> menuitems;
    /**
     * Only items below pos 1000, the ones the menu download replaces; Search at 1000 and Saved at
     * 1005 fall outside it and survive each download.
     */
    private RealmResults<DBMenuItem> removeablemenuitems;
    /**
     * Created along with the activity on the main thread, so the refresh runnable posted to it
     * runs there too.
     */
    private Handler refreshhandler = new Handler();
    private Realm realm;
    private SharedPreferences prefs;
    private String deviceid;

    /**
     * Every 15 seconds while resumed, asks the current page to refresh if it is a menu page.
     * onResume starts the chain after 2 seconds; since each run reposts itself, the
     * removeCallbacks in onPause is what ends it.
     */
    private Runnable refreshrunnable = new Runnable() {
        @Override
        public void run() {
            if (pageradapter != null) {
                Fragment fragment = pageradapter.getItem(currpage);
                if (fragment instanceof MainActivityMenuFragment) {
                    ((MainActivityMenuFragment)fragment).DoRefresh();
                }
            }
            refreshhandler.postDelayed(this, 15000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // deleteRealmIfMigrationNeeded makes a schema change wipe the local database instead of
        // migrating it, losing saved items and cached assets. The default configuration is set
        // here, before the Realm.getDefaultInstance calls below and in the download callback.
        RealmConfiguration realmConfig = new RealmConfiguration
                .Builder(this)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(realmConfig);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null && toolbar != null) {
            ab.setDisplayShowTitleEnabled(false);
            // Rebuilds the action bar background on every toolbar layout change, since the
            // toolbar's size sets the bitmap size. The logo is scaled to the toolbar height
            // keeping its aspect ratio and drawn centered on a bitmap as large as the toolbar.
            // Example: a 400x100 logo on a 1080x168 toolbar scales to 672x168 and is drawn at x =
            // 540 - 336 = 204.
            toolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        try {
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            Bitmap bmp2 = Bitmap.createBitmap(toolbar.getWidth(), toolbar.getHeight(), bmp.getConfig());
                            // Width is multiplied before dividing so the integer division
                            // truncates only once, at the end.
                            Bitmap bmp3 = Bitmap.createScaledBitmap(bmp, bmp.getWidth()*toolbar.getHeight()/bmp.getHeight(), toolbar.getHeight(), true);
                            Canvas canvas = new Canvas(bmp2);
                            canvas.drawBitmap(bmp3, toolbar.getWidth()/2-bmp3.getWidth()/2, 0, null);
                            BitmapDrawable background = new BitmapDrawable(getResources(), bmp2);
                            ab.setBackgroundDrawable(background);
                        }
                        catch (Exception e) {
                            // Any failure, such as a toolbar not yet measured to a nonzero size,
                            // which createBitmap rejects, leaves the previous background in place.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        // The activity's own Realm instance, used by the live results and transactions below and
        // closed in onDestroy.
        realm = Realm.getDefaultInstance();
        // Search is found by its exact displayed name. If missing, it is created with pos 1000
        // together with its ":search:" section in one transaction; if present, only its pos is
        // reset to 1000, keeping it after every downloaded item.
        final RealmResults<DBMenuItem> search = realm.where(DBMenuItem.class).equalTo("name", "🔍 Search").findAll();
        if (search.size() == 0) {
            realm.executeTransaction(new Realm.Transaction() {
                public void execute(Realm realm) {
                    DBMenuItem menuitem = realm.createObject(DBMenuItem.class);
                    menuitem.setName("🔍 Search");
                    menuitem.setPos(1000);
                    menuitem.setType("search");
                    menuitem.setData("");
                    menuitem.setFree(true);
                    menuitem.setPush(false);
                    menuitem.setRefresh(15);
                    DBCMSSection section = realm.createObject(DBCMSSection.class);
                    section.setPath(":search:");
                    section.setNextstart(0);
                }
            });
        }
        else {
            realm.executeTransaction(new Realm.Transaction() {
                public void execute(Realm realm) {
                    search.get(0).setPos(1000);
                }
            });
        }
        // Same as Search but with pos 1005 and path ":saved:", the section that
        // ToggleSaveAssetForLater and SavedForLater read and edit.
        final RealmResults<DBMenuItem> saved = realm.where(DBMenuItem.class).equalTo("name", "🌟 Saved").findAll();
        if (saved.size() == 0) {
            realm.executeTransaction(new Realm.Transaction() {
                public void execute(Realm realm) {
                    DBMenuItem menuitem = realm.createObject(DBMenuItem.class);
                    menuitem.setName("🌟 Saved");
                    menuitem.setPos(1005);
                    menuitem.setType("saved");
                    menuitem.setData("");
                    menuitem.setFree(true);
                    menuitem.setPush(false);
                    menuitem.setRefresh(15);
                    DBCMSSection section = realm.createObject(DBCMSSection.class);
                    section.setPath(":saved:");
                    section.setNextstart(0);
                }
            });
        }
        else {
            realm.executeTransaction(new Realm.Transaction() {
                public void execute(Realm realm) {
                    saved.get(0).setPos(1005);
                }
            });
        }
        menuitems = realm.where(DBMenuItem.class).findAll().sort("pos");
        // At depth 0 the tabs are rebuilt at once; with a detail page open, rebuilding would clear
        // the pager under it, so the rebuild waits through updatemenu until onPageSelected reaches
        // depth 0.
        menuitems.addChangeListener(new RealmChangeListener<RealmResults<DBMenuItem>>() {
            @Override
            public void onChange(RealmResults<DBMenuItem> element) {
                if (trackdepth == 0) {
                    UpdateMenu();
                }
                else {
                    updatemenu = true;
                }
            }
        });
        removeablemenuitems = realm.where(DBMenuItem.class).lessThan("pos", 1000).findAll().sort("pos");
        // Sweep of assets no section lists: all asset ids are collected, each id found in some
        // section's asset list is struck off once, and what remains is marked "orphaned". Example:
        // assets A, B and C with sections listing A and C leave [B].
        final ArrayList<String> orphanedids = new ArrayList<String>();
        final RealmResults<DBCMSAsset> allassets = realm.where(DBCMSAsset.class).findAll();
        for (int x = 0; x < allassets.size(); x++) {
            orphanedids.add(allassets.get(x).getId());
        }
        RealmResults<DBCMSSection> allsections = realm.where(DBCMSSection.class).findAll();
        for (int x = 0; x < allsections.size(); x++) {
            RealmList<DBCMSAsset> currassets = allsections.get(x).getAssets();
            for (int x2 = 0; x2 < currassets.size(); x2++) {
                int pos = orphanedids.indexOf(currassets.get(x2).getId());
                if (pos > -1) {
                    orphanedids.remove(pos);
                }
            }
        }
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int x = 0; x < allassets.size(); x++) {
                    if (orphanedids.indexOf(allassets.get(x).getId()) > -1) {
                        allassets.get(x).setType("orphaned");
                    }
                }
            }
        });
        // Deletion runs in its own transaction and queries by type "orphaned", so it also removes
        // any asset that already had that type.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(DBCMSAsset.class).equalTo("type", "orphaned").findAll().deleteAllFromRealm();
            }
        });
        // deviceid is a random UUID made on first launch and kept in the default preferences;
        // GetDeviceID returns it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceid = prefs.getString("deviceid", null);
        if (deviceid == null) {
            deviceid = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("deviceid", deviceid);
            edit.apply();
        }
        // Every list starts empty and UpdateMenu fills the adapter. An offscreen limit of 4 keeps
        // up to four pages on each side of the current one alive.
        cachedfragments = new ArrayList<Fragment>();
        shareintents = new ArrayList<Intent>();
        pageradapter = new MainPagerAdapter(getSupportFragmentManager(), new ArrayList<Fragment>());
        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        if (pager != null) {
            pager.setOffscreenPageLimit(4);
            pager.setAdapter(pageradapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {}
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                @Override
                public void onPageSelected(int pagenum) {
                    currpage = pagenum;
                    TrackPageView();
                    if (trackdepth > 0 && pagenum < pageradapter.getCount()-1) {
                        trackdepth--;
                        pageradapter.removeItem(pageradapter.getCount() - 1);
                        shareintents.remove(shareintents.size()-1);
                    }
                    if (trackdepth == 0) {
                        // Back at root, parked pages return behind the current one, leftover share
                        // entries are cleared and the up arrow is hidden; the tabs then rebuild if
                        // a rebuild is pending, or else only highlight the tab at pagenum, which
                        // matches because tabs and root pages share indexes.
                        if (cachedfragments.size() > 0) {
                            pageradapter.appendItems(cachedfragments);
                            cachedfragments.clear();
                            shareintents.clear();
                        }
                        final ActionBar ab = getSupportActionBar();
                        if (ab != null) {
                            ab.setDisplayShowHomeEnabled(false);
                            ab.setDisplayHomeAsUpEnabled(false);
                        }
                        ShowRootMenu();
                        if (updatemenu) {
                            UpdateMenu();
                        }
                        else {
                            SelectRootMenu(pagenum);
                        }
                    }
                }
            });
        }
        // Tabs are built first from stored data so stored items show before the download finishes;
        // the download then replaces the server items and the change listener rebuilds again.
        HideShareButton();
        UpdateMenu();
        // Balanced by HideNetworkSpinner in both the success and the error listener.
        ShowNetworkSpinner();
        RequestQueue queue = ((AppController)this.getApplication()).GetVolleyQueue();
        String url = "https://api.newsapp.example/menus/news.json";
        // Volley delivers the result on the main thread. Under AppController.dblock the server
        // items are deleted and each array element becomes an item with pos equal to its index.
        // Example: element 0 with name, type, data and free but no push or refresh is stored at
        // pos 0 with push true and refresh 5.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                AppController ac = (AppController)getApplicationContext();
                ac.dblock.lock();
                Realm realm = Realm.getDefaultInstance();
                HideNetworkSpinner();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            removeablemenuitems.deleteAllFromRealm();
                            for (int x = 0; x < response.length(); x++) {
                                // Each element is parsed on its own; a JSONException shows a toast
                                // and the loop goes on with the next element inside the same
                                // transaction.
                                try {
                                    JSONObject item = response.getJSONObject(x);
                                    DBMenuItem menuitem = realm.createObject(DBMenuItem.class);
                                    menuitem.setName(item.getString("name"));
                                    menuitem.setPos(x);
                                    menuitem.setType(item.getString("type"));
                                    menuitem.setData(item.getString("data"));
                                    menuitem.setFree(item.getBoolean("free"));
                                    menuitem.setPush(!item.has("push") || item.getBoolean("push"));
                                    menuitem.setRefresh(!item.has("refresh") ? 5 : item.getInt("refresh"));
                                    Log.d("NewsApp", menuitem.getName());
                                } catch (JSONException e) {
                                    Toast.makeText(MainActivity.this, "Menu update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // A transaction that throws is rolled back by Realm and only logged here; the
                    // Realm is still closed and the lock still released below.
                    e.printStackTrace();
                }
                realm.close();
                ac.dblock.unlock();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HideNetworkSpinner();
                Toast.makeText(MainActivity.this, "Menu retrieval failed.  Possible network failure.  Error:  " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }
    /**
     * setIntent lets onResume, which reads getIntent, see the extras of a new launch that reaches
     * the running activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        // An intent carrying both "menu" and "id" opens that asset, first selecting its tab when
        // at root. Removing "id" stops the next resume from opening it again; "menu" stays but no
        // longer matches without "id".
        if (intent != null && intent.hasExtra("menu") && intent.hasExtra("id")) {
            if (trackdepth == 0) {
                SelectRootMenuView(intent.getStringExtra("menu"));
            }
            ViewCMSAsset(intent.getStringExtra("id"));
            if (intent.getStringExtra("title") != null) {
                TrackEvent("push_notification", "open", intent.getStringExtra("title"), 0);
            }
            intent.removeExtra("id");
        }
        // The refresh chain restarts on each resume, and the push registration through GCMManager
        // is refreshed each time as well.
        refreshhandler.postDelayed(refreshrunnable, 2000);
        GCMManager.updatePushNotificationRegistration(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        refreshhandler.removeCallbacks(refreshrunnable);
    }
    @Override
    protected void onDestroy() {
        // Pages are dropped before the Realm closes; the live results read from this instance
        // cannot be used after close.
        pageradapter.clearItems();
        cachedfragments.clear();
        realm.close();
        super.onDestroy();
    }
    @Override
    public void ShowNetworkSpinner() {
        // Example: two loads call Show, giving 2; the first Hide leaves 1 and the spinner visible;
        // the second Hide hides it.
        networkspinnercount++;
        ProgressBar progressbar = (ProgressBar)findViewById(R.id.progress_spinner);
        if (progressbar != null) {
            progressbar.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void HideNetworkSpinner() {
        // The count is clamped to 0, so an extra Hide cannot leave it negative and delay hiding
        // after a later Show.
        networkspinnercount--;
        if (networkspinnercount < 1) {
            networkspinnercount = 0;
            ProgressBar progressbar = (ProgressBar)findViewById(R.id.progress_spinner);
            if (progressbar != null) {
                progressbar.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Hides the app bar and lets the wrapper draw behind the system bars, then sets immersive
     * system UI flags; the JELLY_BEAN and KITKAT checks add only the flags those API levels
     * introduced. EndFullscreen undoes the same three steps in reverse order.
     */
    @Override
    public void StartFullscreen() {
        CoordinatorLayout cl = (CoordinatorLayout)findViewById(R.id.appwrapper);
        if (cl != null) {
            cl.setFitsSystemWindows(false);
        }
        View v = findViewById(R.id.appbarwrapper);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = getWindow().getDecorView();
        if (v != null) {
            int opts = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                opts |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                opts |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            v.setSystemUiVisibility(opts);
        }
    }
    @Override
    public void EndFullscreen() {
        View v = getWindow().getDecorView();
        if (v != null) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        v = findViewById(R.id.appbarwrapper);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        CoordinatorLayout cl = (CoordinatorLayout)findViewById(R.id.appwrapper);
        if (cl != null) {
            cl.setFitsSystemWindows(true);
        }
    }
    /**
     * Each toggle stores a flag and invalidates the options menu so onCreateOptionsMenu re-reads
     * showsettingsbutton and showsharebutton.
     */
    public void ShowSettingsButton() {
        showsettingsbutton = true;
        invalidateOptionsMenu();
    }
    public void HideSettingsButton() {
        showsettingsbutton = false;
        invalidateOptionsMenu();
    }
    public void ShowShareButton() {
        showsharebutton = true;
        invalidateOptionsMenu();
    }
    public void HideShareButton() {
        showsharebutton = false;
        invalidateOptionsMenu();
    }
    /**
     * Showing the tab strip also restores settings and hides share; hiding it hides settings and
     * leaves share to the caller, which only ViewCMSAsset turns on.
     */
    public void ShowRootMenu() {
        LinearLayout mainmenu = (LinearLayout)findViewById(R.id.menu);
        if (mainmenu != null) {
            mainmenu.setVisibility(View.VISIBLE);
        }
        ShowSettingsButton();
        HideShareButton();
    }
    public void HideRootMenu() {
        LinearLayout mainmenu = (LinearLayout)findViewById(R.id.menu);
        if (mainmenu != null) {
            mainmenu.setVisibility(View.GONE);
        }
        HideSettingsButton();
    }
    /**
     * Does nothing once a tab is selected unless a rebuild is pending. A rebuild empties the pager
     * and both stacks, returns to depth 0 on page 0, then adds one tab and one menu fragment per
     * item whose "showsection|" preference is not false, in pos order, so tab index and page index
     * agree.
     */
    public void UpdateMenu() {
        if (selectedmenuitem.isEmpty() || updatemenu) {
            LinearLayout mainmenu = (LinearLayout) findViewById(R.id.menu);
            if (mainmenu != null) {
                mainmenu.removeAllViews();
                pageradapter.clearItems();
                cachedfragments.clear();
                shareintents.clear();
                trackdepth = 0;
                currpage = 0;
                // The pending flag stays set while no downloaded items are stored, so the next
                // call, such as the change listener after the download, rebuilds again.
                updatemenu = removeablemenuitems.size() == 0;
                // Converts dp to pixels, rounding to nearest. Example: at density 2.625, 7dp gives
                // 18.375 + 0.5, truncated to 18, and 14dp gives 36.75 + 0.5, truncated to 37.
                int dp7 = (int) ((7 * getResources().getDisplayMetrics().density) + 0.5);
                int dp14 = (int) ((14 * getResources().getDisplayMetrics().density) + 0.5);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ArrayList<Fragment> tempfragments = new ArrayList<Fragment>();
                boolean found = false;
                for (int x = 0; x < menuitems.size(); x++) {
                    try {
                        DBMenuItem item = menuitems.get(x);
                        String name = item.getName();
                        if (prefs.getBoolean("showsection|" + name, true)) {
                            TextView tv = new TextView(this);
                            tv.setLayoutParams(params);
                            // The first tab gets 14dp on its left and the last 14dp on its right;
                            // every other edge gets 7dp.
                            int leftpadding = x == 0 ? dp14 : dp7;
                            tv.setPadding(leftpadding, dp7, x == menuitems.size() - 1 ? dp14 : dp7, dp7);
                            tv.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
                            tv.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                            // Items that are not free get a lock mark while IsSAMValid is false;
                            // tab lookups strip that mark before comparing names.
                            name = (item.isFree() || IsSAMValid() ? "" : "🔒 ") + name;
                            tv.setText(name);
                            // A tap selects by the tab's own text, lock mark included;
                            // SelectRootMenuView strips the mark before matching.
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView tv = (TextView) v;
                                    SelectRootMenuView(tv.getText().toString());
                                }
                            });
                            mainmenu.addView(tv);
                            Fragment fragment = Fragment.instantiate(this, MainActivityMenuFragment.class.getName());
                            Bundle args = new Bundle();
                            // The fragment receives the item's stored pos, not the tab index.
                            args.putInt("pos", item.getPos());
                            fragment.setArguments(args);
                            tempfragments.add(fragment);
                            if (selectedmenuitem.equals(item.getName())) {
                                found = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                pageradapter.appendItems(tempfragments);
                // The earlier selection is kept if its tab still exists; since selectedmenuitem
                // already equals that name, SelectRootMenuView only restyles the tab. Otherwise
                // the first item's tab is chosen when more than one item exists, and a page view
                // is recorded for page 0 directly.
                if (found) {
                    try {
                        SelectRootMenuView(selectedmenuitem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        if (menuitems.size() > 1) {
                            SelectRootMenuView(menuitems.get(0).getName());
                            Fragment fragment = pageradapter.getItem(0);
                            if (fragment instanceof MainActivityMenuFragment) {
                                ((MainActivityMenuFragment)fragment).TrackPageView(MainActivity.this, realm, menuitems.get(0).getPos());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Finds the tab whose text matches name, ignoring a leading lock mark on either side, and
     * styles it as selected. Only a change of selection calls SelectRootMenu, which restyles the
     * others and scrolls the strip, and SelectRootPage, which moves the pager. A name with no tab
     * changes nothing.
     */
    public void SelectRootMenuView(String name) {
        LinearLayout mainmenu = (LinearLayout)findViewById(R.id.menu);
        if (mainmenu != null) {
            for (int x = 0; x < mainmenu.getChildCount(); x++) {
                TextView tv = (TextView) mainmenu.getChildAt(x);
                // Names are compared without the lock mark that locked sections show.
                String name2 = tv.getText().toString().replaceFirst("^🔒 ", "");
                if (name2.equals(name.replaceFirst("^🔒 ", ""))) {
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
                    tv.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryMid));
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    if (!selectedmenuitem.equals(name2)) {
                        SelectRootMenu(x);
                        SelectRootPage(x);
                    }
                    break;
                }
            }
        }
    }
    /**
     * pos must be a tab index: getChildAt returns null past the last tab, and the styling below
     * would then throw. Styles that tab as selected, records its name without the lock mark,
     * scrolls it into view and resets every other tab to normal.
     */
    public void SelectRootMenu(int pos) {
        Log.d("SelectRootMenu()", Integer.toString(pos));
        LinearLayout mainmenu = (LinearLayout)findViewById(R.id.menu);
        if (mainmenu != null) {
            HorizontalScrollView hsv= (HorizontalScrollView) this.findViewById(R.id.menuscroller);
            TextView tv = (TextView) mainmenu.getChildAt(pos);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
            tv.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryMid));
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            selectedmenuitem = tv.getText().toString().replaceFirst("^🔒 ", "");
            ScrollToView(hsv, tv);
            for (int x = 0; x < mainmenu.getChildCount(); x++) {
                if (x != pos) {
                    tv = (TextView) mainmenu.getChildAt(x);
                    tv.setTypeface(null, Typeface.NORMAL);
                    tv.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
                    tv.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    tv.setPaintFlags(tv.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
                }
            }
        }
    }
    public void SelectRootPage(int pos) {
        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        if (pager != null) {
            pager.setCurrentItem(pos);
        }
    }
    /**
     * Sends a page view through whichever of the four fragment types sits at currpage; any other
     * page records nothing.
     */
    public void TrackPageView() {
        Fragment fragment = pageradapter.getItem(currpage);
        if (fragment instanceof MainActivityPreferencesFragment) {
            ((MainActivityPreferencesFragment)fragment).TrackPageView(this);
        }
        if (fragment instanceof MainActivityMenuFragment) {
            ((MainActivityMenuFragment)fragment).TrackPageView(this);
        }
        if (fragment instanceof MainActivityAssetFragment) {
            ((MainActivityAssetFragment)fragment).TrackPageView(this);
        }
        if (fragment instanceof MainActivitySAMFragment) {
            ((MainActivitySAMFragment)fragment).TrackPageView(this);
        }
    }
    /**
     * Compares the screen x positions of the tab and the scroller. A tab starting left of the
     * visible area scrolls to its left edge; one ending past the right edge scrolls until its
     * right edge meets the scroller's. Example: scroller at x 0 with width 1080 and tab at x 1000
     * with width 200 gives 1200 > 1080, so it scrolls to the tab's right minus 1080. A fully
     * visible tab causes no scroll.
     */
    public static void ScrollToView(final HorizontalScrollView hsv, final View view) {
        // View needs a focus
        view.requestFocus();
        int[] point1 = new int[2];
        int[] point2 = new int[2];
        hsv.getLocationOnScreen(point1);
        view.getLocationOnScreen(point2);
        if (point2[0] < point1[0]) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    hsv.smoothScrollTo(view.getLeft(), 0);
                }
            });
        }
        else if (point2[0] + view.getWidth() > point1[0] + hsv.getWidth()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    hsv.smoothScrollTo(view.getRight() - hsv.getWidth(), 0);
                }
            });
        }
    }
    /**
     * Splits the query after the first '?' into a map from each decoded key to all its decoded
     * values in order. Example: a query of x=1&x=2&y gives x [1, 2] and y [""]. Text after a
     * second '?', or after a second '=' in a pair, is not included. Any exception, such as a null
     * url or a bad percent escape, is logged, and the pairs parsed so far are returned.
     */
    public static Map<String, List<String>> getUrlParameters(String url) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        try {
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }

                    List<String> values = params.get(key);
                    if (values == null) {
                        values = new ArrayList<String>();
                        params.put(key, values);
                    }
                    values.add(value);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
    /**
     * Returns the index of the nth occurrence, counting from 1, or -1 when there are fewer; an n
     * of 1 or less gives the first. Each search starts one past the last hit, so matches may
     * overlap. Example: "a/b/c" with "/" and n 2 finds 1, then 3, and returns 3; n 3 returns -1.
     */
    public static int NthIndexOf(String haystack, String needle, int n) {
        int result = -1;
        int index = haystack.indexOf(needle);
        if (index != -1) {
            for (int k = 1; k < n; k++) {
                index = haystack.indexOf(needle, index + 1);
                if (index == -1) break;
            }
            result = index;
        }
        return result;
    }
    // A page gets the device's location only when the user allows it; the answer is not kept.
    public static void AskGeolocationPermission(Context context, final String origin, final GeolocationPermissions.Callback callback) {
        // The dialog is not cancelable, so the callback always gets an answer from one of the two
        // buttons, and only Allow grants.
        new MaterialDialog.Builder(context)
                .content(origin + " wants to use your location.")
                .positiveText("Allow")
                .negativeText("Deny")
                .cancelable(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        callback.invoke(origin, which == DialogAction.POSITIVE, false);
                    }
                })
                .show();
    }
    /**
     * Full display width in pixels, not the width of any view.
     */
    @Override
    public int GetMaxWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
    @Override
    public String GetDeviceID() {
        return deviceid;
    }
    /**
     * Opens a page that links the bundled stylesheet and scripts, and leaves the body open for a
     * closing call. The font size preference is a string defaulting to 18; each 2 points away from
     * 18 shift the body size by 0.05em, so 22 gives 1.1em and 14 gives 0.9em. A non-numeric stored
     * value throws NumberFormatException to the caller.
     */
    private String GetInitBaseHTML(String defaultbackgroundcolor) {
        int MINSIZE = 18;
        int currSize = Integer.parseInt(prefs.getString("misc_opt_font_size", MINSIZE+""));
        String html = "<!DOCTYPE html>\n";
        html += "<html><head>\n";
        html += "<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\">\n";
        html += "<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=1, user-scalable=0\">\n";
        html += "<link rel=\"stylesheet\" href=\"file:///android_asset/main.css\">\n";
        html += "<script src=\"file:///android_asset/jquery-1.12.4.min.js\"></script>\n";
        html += "<script src=\"file:///android_asset/main.js\"></script>\n";
        html += "<style type=\"text/css\">\n";
        html += "html { background-color: " + defaultbackgroundcolor + "; }\n";
        html += "body { font-size: " + (1 + ((currSize - MINSIZE) / 2.0 * 0.05)) + "em; }\n";
        html += "</style>\n";
        html += "</head>\n";
        html += "<body>\n";
        return html;
    }
    /**
     * Opens a card page on a grey background plus a cardsection div; GetCloseCardHTML closes that
     * div too, so the two must be paired.
     */
    @Override
    public String GetInitCardHTML() {
        String html = GetInitBaseHTML("#E0E0E0");
        html += "<div class=\"cardsection\">";
        return html;
    }
    @Override
    public String GetSearchHTML() {
        // The last search text is HTML-encoded so quotes in it cannot end the value attribute.
        String html = "<div class=\"searchheader\">";
        html += "<input id=\"search-field\" type=\"text\" placeholder=\"Enter search terms\" value=\"" + TextUtils.htmlEncode(prefs.getString("search_last", "")) + "\">";
        html += "<a href=\"#\" id=\"search-run\">&rarr;</a>";
        html += "</div>";
        return html;
    }
    /**
     * SetSAMPassed opens two windows: valid for 24 hours, which unlocks sections, and passed for
     * one hour, which skips the check scripts. Example: two hours after passing, IsSAMValid is
     * true but IsSAMPassed is false, so GetSAMHTML injects the scripts again while the tabs stay
     * unlocked.
     */
    public boolean IsSAMValid() {
        return prefs.getBoolean("sam_valid", false) && prefs.getLong("sam_validuntil", 0) > System.currentTimeMillis();
    }
    @Override
    public boolean IsSAMPassed() {
        return prefs.getBoolean("sam_valid", false) && prefs.getLong("sam_validrecheck", 0) > System.currentTimeMillis();
    }
    /**
     * 86400000 ms is 24 hours and 3600000 ms is one hour. The rebuild flag is set so the lock
     * marks go; at root the tabs rebuild now, otherwise when depth returns to 0.
     */
    @Override
    public void SetSAMPassed() {
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("sam_valid", true);
        edit.putLong("sam_validuntil", System.currentTimeMillis() + (86400000L));
        edit.putLong("sam_validrecheck", System.currentTimeMillis() + (3600000L));
        edit.apply();
        updatemenu = true;
        if (trackdepth == 0) {
            UpdateMenu();
        }
    }
    /**
     * Empty while the one-hour pass holds; otherwise two script tags, the second carrying the
     * current time in seconds as _ts.
     */
    @Override
    public String GetSAMHTML() {
        String html = "";
        if (!IsSAMPassed()) {
            html = "<script type=\"text/javascript\" src=\"file:///android_asset/sam.js\"></script>";
            html += "<script type=\"text/javascript\" src=\"https://account.newsapp.example/default/gateway/getUser/?callback=gSP_local_callback&_ts=" + Long.toString(System.currentTimeMillis()/1000) + "\"></script>";
        }
        return html;
    }
    /**
     * Push pattern shared with ViewCMSAsset and ManagePreferences: later root pages are parked, a
     * null share entry and a depth level are added, the up arrow shows, and the new page is
     * appended as the last page and selected. Being last matters, because onPageSelected pops only
     * when the user lands before the last page.
     */
    @Override
    public void ViewSAMLogin() {
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        if (pager != null) {
            cachedfragments.addAll(pageradapter.removeItems(currpage + 1));
            HideRootMenu();
            shareintents.add(null);
            trackdepth++;
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            Fragment fragment = Fragment.instantiate(this, MainActivitySAMFragment.class.getName());
            pageradapter.appendItem(fragment);
            pager.setCurrentItem(currpage + 1);
        }
    }
    /**
     * Going back one page lets onPageSelected pop the login page and its share entry.
     */
    @Override
    public void CloseSAMLogin() {
        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        if (pager != null) {
            pager.setCurrentItem(currpage - 1);
        }
    }
    /**
     * Always true, so the ad branches below always run.
     */
    public boolean HasAds() {
        return true;
    }
    /**
     * True only when the asset has a "flags" array containing the string "sponsored"; a "flags"
     * value that is not an array is logged and gives false.
     */
    @Override
    public boolean IsSponsored(JSONObject asset) {
        boolean result = false;
        try {
            if (asset.has("flags")) {
                JSONArray flags = asset.getJSONArray("flags");
                if (AssetHasFlag(flags, "sponsored")) {
                    result = true;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    public String GetAdBasePath() {
        return "/AD_NETWORK_CODE/AD_UNIT_PATH";
    }
    @Override
    public String GetAdHTML(String path) {
        String result = "";
        if (!HasAds()) {
            result = "";
        }
        else {
            String html = "<div class=\"card\">";
            String safepath = path.replace("#", "");
            html += "<iframe src=\"http://api.newsapp.example/ads/?adunit=" + GetAdBasePath() + safepath + "&id=fixed-big-ad-top&size=[[300,250]]\" width=\"100%\" height=\"250\" frameborder=\"0\" scrolling=\"no\" marginwidth=\"0\" marginheight=\"0\" style=\"border: 0px none;\"></iframe>";
            html += "<div class=\"cardtitle\"><h3>Advertisement</h3></div>";
            html += "</div>";
            result = html;
        }
        return result;
    }
    /**
     * Loading is asynchronous; the listener shows the ad only once it reports loaded, so nothing
     * appears if loading fails. The unit path is built as in GetAdHTML.
     */
    @Override
    public void DisplayInterstitialAd(String path) {
        if (HasAds()) {
            final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(this);
            String s = path.replace("#", "");
            interstitial.setAdUnitId(GetAdBasePath() + s);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
            });
            try {
                PublisherAdRequest req = new PublisherAdRequest.Builder().build();
                interstitial.loadAd(req);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Linear scan using equals on each element, so only string elements can match; a number 1 does
     * not match "1". Elements that cannot be read are logged and skipped.
     */
    public boolean AssetHasKeyword(JSONArray keywords, String keyword) {
        boolean result = false;
        for (int x = 0; x < keywords.length(); x++) {
            try {
                if (keywords.get(x).equals(keyword)) {
                    result = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Same scan as AssetHasKeyword; IsSponsored uses it to look for "sponsored".
     */
    public boolean AssetHasFlag(JSONArray flags, String flag) {
        boolean result = false;
        for (int x = 0; x < flags.length(); x++) {
            try {
                if (flags.get(x).equals(flag)) {
                    result = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Builds one card div. The type sets data-type and the extras: image cards carry no id,
     * youtube cards carry video_id and a Watch now title, and event cards embed the whole asset
     * JSON in the page's eventinfo map under its id, plus an Add to calendar title. A missing
     * required field such as type, title or teaser is logged, and the markup built so far is
     * returned.
     */
    @Override
    public String GetCardAssetHTML(JSONObject asset) {
        String html = "";
        try {
            boolean isimage = asset.getString("type").equals("image");
            boolean isevent = asset.getString("type").equals("event");
            if (isimage) {
                html += "<div class=\"card\" data-type=\"image\">";
            }
            else if (asset.getString("type").equals("youtube")) {
                html += "<div class=\"card\" data-type=\"youtube\" data-youtube=\"" + asset.getString("video_id") + "\" id=\"" + asset.getString("id") + "\">";
            }
            else {
                html += "<div class=\"card\" data-type=\"" + asset.getString("type") + "\" id=\"" + asset.getString("id") + "\">";
            }
            // The preview image appears only when previewurl exists; an image card then shows
            // imageurl instead.
            if (asset.has("previewurl")) {
                html += "<img src=\"" + (isimage ? asset.getString("imageurl") : asset.getString("previewurl")) + "\">";
            }
            if (asset.getString("type").equals("youtube")) {
                html += "<div class=\"cardtitle\"><h3>Watch now</h3></div>";
            }
            if (isevent) {
                html += "<script type=\"text/javascript\">\n";
                html += "var eventinfo = eventinfo || {};\n";
                html += "eventinfo['" + asset.getString("id") + "'] = " + asset.toString() + ";\n";
                html += "</script>\n";
                html += "<div class=\"cardtitle\"><h3><img src=\"file:///android_asset/addtocal.png\" height=\"24\"> Add to calendar</h3></div>";
            }
            if (IsSponsored(asset)) {
                html += "<div class=\"cardtitle\"><h3>Sponsored</h3></div>";
            }
            html += "<div class=\"cardbody\">";
            // An empty teaser gives the headline the noteaser class.
            html += "<h2" + (asset.getString("teaser").isEmpty() ? " class=\"noteaser\"" : "") + ">" + asset.getString("title") + "</h2>";
            // Image cards show body plus an optional byline, and event cards show body or else
            // description. Other cards, and image or event cards without that text, show only the
            // publish time from starttime in seconds, formatted in US English in the device time
            // zone.
            if (isimage && asset.has("body")) {
                html += asset.getString("body") + (asset.getJSONObject("properties").has("byline") ? "<p class=\"byline\">Photo by " + asset.getJSONObject("properties").getString("byline") + "</p>" : "");
            }
            else if (isevent && (asset.has("body") || asset.has("description"))) {
                html += (asset.has("body") ? asset.getString("body") : asset.getString("description"));
            }
            else {
                try {
                    long starttime = asset.getLong("starttime");
                    Date tempdate = new Date(starttime * 1000L);
                    String pubdate = new SimpleDateFormat("E, MMMM d, yyyy, h:mm a", Locale.US).format(tempdate);
                    html += "<p class=\"pubdate\">" + pubdate + "</p>\n";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            html += "</div>";
            html += "</div>";
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return html;
    }
    /**
     * Placeholder card whose heading reads Loading followed by header.
     */
    @Override
    public String GetLoaderCardHTML(String header) {
        String html = "";
        html += "<div class=\"card loader\">";
        html += "<div class=\"cardbody\">";
        html += "<h2>Loading " + header + "</h2>";
        html += "<p>Please wait...</p>";
        html += "</div>";
        html += "</div>";
        return html;
    }
    /**
     * Closes the cardsection div opened by GetInitCardHTML, then the body and the page.
     */
    @Override
    public String GetCloseCardHTML() {
        String html = "</div>";
        html += "</body>\n";
        html += "</html>";
        return html;
    }
    /**
     * Asset pages use a white background and no section div, so GetCloseAssetHTML closes only the
     * body and the page.
     */
    @Override
    public String GetInitAssetHTML() {
        return GetInitBaseHTML("#FFFFFF");
    }
    @Override
    public String GetCloseAssetHTML() {
        String html = "</body>\n";
        html += "</html>";
        return html;
    }
    /**
     * Pushes an asset page for id the same way ViewSAMLogin does, and also shows share. Example:
     * on root page 1 of pages 0 to 2, page 2 is parked, the asset becomes page 2 and is selected,
     * depth is 1, and shareintents holds [null] until SetShareIntent fills it.
     */
    @Override
    public void ViewCMSAsset(String id) {
        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        if (pager != null) {
            cachedfragments.addAll(pageradapter.removeItems(currpage + 1));
            HideRootMenu();
            ShowShareButton();
            shareintents.add(null);
            trackdepth++;
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            Fragment fragment = Fragment.instantiate(this, MainActivityAssetFragment.class.getName());
            Bundle args = new Bundle();
            args.putString("id", id);
            fragment.setArguments(args);
            pageradapter.appendItem(fragment);
            pager.setCurrentItem(currpage + 1);
        }
    }
    /**
     * Sends one screen view with custom dimensions drawn from the stored asset's info JSON. An
     * unknown id sends nothing, and a missing permalink, title, canonical or properties field
     * stops it with a logged JSONException.
     */
    @Override
    public void TrackAssetView(String id) {
        RealmResults<DBCMSAsset> currasset = realm.where(DBCMSAsset.class).equalTo("id", id).findAll();
        if (currasset.size() > 0) {
            DBCMSAsset asset = currasset.get(0);
            try {
                JSONObject info = new JSONObject(asset.getInfo());
                HitBuilders.ScreenViewBuilder svb = new HitBuilders.ScreenViewBuilder();
                // set app-related information
                svb.setCustomDimension(1, "native app");
                svb.setCustomDimension(2, "newsapp.example");
                svb.setCustomDimension(3, "com.ixtadex.app");
                // set content depth and sections
                svb.setCustomDimension(4, "asset");
                svb.setCustomDimension(5, asset.getType());
                String contentsection = "";
                // Split with -1 keeps trailing empty parts. Parts 3 to 7 of the permalink,
                // stopping before its last two parts, fill dimensions 6 to 10 and join into
                // dimension 11. Example: scheme, empty, host, a, b, c, slug and a trailing empty
                // part make eight parts, so x runs from 3 to 5, setting a, b and c and the section
                // /a/b/c.
                String[] link = info.getString("permalink").split("/", -1);
                for (int x = 3; x < 8 && x < link.length - 2; x++) {
                    svb.setCustomDimension(x + 3, link[x]);
                    contentsection += "/" + link[x];
                }
                svb.setCustomDimension(11, contentsection);
                // set asset-specific info
                svb.setCustomDimension(12, id);
                svb.setCustomDimension(13, info.getString("title"));
                svb.setCustomDimension(14, info.getJSONObject("properties").has("byline") ? info.getJSONObject("properties").getString("byline") : "");
                try {
                    // starttime is in seconds; multiplying by 1000L does the arithmetic in long,
                    // so the millisecond value cannot overflow an int.
                    int starttime = asset.getStarttime();
                    Date tempdate = new Date(starttime * 1000L);
                    String pubdate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(tempdate);
                    svb.setCustomDimension(15, pubdate);
                    String pubtime = new SimpleDateFormat("h:mm a", Locale.US).format(tempdate);
                    svb.setCustomDimension(16, pubtime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dimension 17 is the first path part of the canonical URL, the part after scheme,
                // empty part and host, or empty when there is none.
                link = info.getString("canonical").split("/", -1);
                svb.setCustomDimension(17, link.length > 3 ? link[3] : "");
                svb.setCustomDimension(21, "Tucson");
                svb.setCustomDimension(25, info.getString("canonical"));
                svb.setCustomDimension(51, "Tucson");
                svb.setCustomDimension(52, "1");
                // send screen view
                ((AppController) getApplicationContext()).GetTracker().setScreenName(info.getString("title"));
                ((AppController) getApplicationContext()).GetTracker().send(svb.build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * If the YouTube service is missing or outdated, a toast explains; otherwise the view is
     * tracked and the standalone player starts at 0 ms with autoplay on and lightbox mode off.
     */
    @Override
    public void ViewCMSYouTubeAsset(String id, String videoid) {
        if (!YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this).equals(YouTubeInitializationResult.SUCCESS)) {
            Toast.makeText(this, "Error:  Unable to start YouTube video due to outdated YouTube app.  Upgrade YouTube on your device.", Toast.LENGTH_SHORT).show();
        }
        else {
            TrackAssetView(id);
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, getString(R.string.android_console_api_key), videoid, 0, true, false);
            startActivity(intent);
        }
    }
    /**
     * Request code matched in onRequestPermissionsResult; a grant shows a toast, and a denial or
     * cancelled request shows nothing.
     */
    private static final int REQUEST_CODE_WRITE_CALENDAR = 1000;
    @Override
    public void onRequestPermissionsResult(int requestcode, @NonNull String permissions[], @NonNull int[] grantresults) {
        switch (requestcode) {
            case REQUEST_CODE_WRITE_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantresults.length > 0 && grantresults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Now you can add events to your calendar.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Opens the calendar app's insert screen prefilled from the asset and one schedule, whose
     * start and stop are seconds turned into milliseconds. The event is tracked before parsing, so
     * it is sent even when a missing field stops the insert with a logged JSONException. The
     * description is body, or else description, reduced from HTML to plain text.
     */
    public void AddScheduleToCalendar(JSONObject asset, JSONObject schedule) {
        TrackEvent("Button", "Schedule", "added", -1);
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, schedule.getLong("start") * 1000L);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, schedule.getLong("stop") * 1000L);
            intent.putExtra(CalendarContract.Events.TITLE, asset.getString("title"));
            intent.putExtra(CalendarContract.Events.DESCRIPTION, Html.fromHtml((asset.has("body") ? asset.getString("body") : asset.getString("description"))).toString());
            if (asset.has("venue")) {
                JSONObject venue = asset.getJSONObject("venue");
                // The location joins the non-empty venue parts with ", ": name, address and city
                // set with state and zip empty give "name, address, city". All five keys must
                // exist, or the exception skips the whole intent.
                List<String> location = new ArrayList<String>();
                if (!venue.getString("name").isEmpty()) {
                    location.add(venue.getString("name"));
                }
                if (!venue.getString("address").isEmpty()) {
                    location.add(venue.getString("address"));
                }
                if (!venue.getString("city").isEmpty()) {
                    location.add(venue.getString("city"));
                }
                if (!venue.getString("state").isEmpty()) {
                    location.add(venue.getString("state"));
                }
                if (!venue.getString("zip").isEmpty()) {
                    location.add(venue.getString("zip"));
                }
                if (location.size() > 0) {
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, TextUtils.join(", ", location));
                }
            }
            intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            startActivity(intent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Assets without schedules are ignored. One schedule goes straight to the calendar; any other
     * count shows a picker with a date line and a time range per schedule, and the picked index
     * chooses the schedule passed on.
     */
    @Override
    public void AddToCalendar(String id, final JSONObject asset) {
        if (asset.has("schedules")) {
            TrackAssetView(id);
            try {
                final JSONArray schedules = asset.getJSONArray("schedules");
                if (schedules.length() == 1) {
                    JSONObject schedule = schedules.getJSONObject(0);
                    AddScheduleToCalendar(asset, schedule);
                }
                else {
                    MaterialDialog.Builder mdb = new MaterialDialog.Builder(this);
                    mdb.title("Pick a date and time");
                    List<String> options = new ArrayList<String>();
                    for (int x = 0; x < schedules.length(); x++) {
                        JSONObject schedule = schedules.getJSONObject(x);
                        try {
                            Date tempdate = new Date(schedule.getLong("start") * 1000L);
                            Date tempdate2 = new Date(schedule.getLong("stop") * 1000L);
                            String option = new SimpleDateFormat("E, MMMM d, yyyy", Locale.US).format(tempdate) + "\n" + new SimpleDateFormat("h:mm a", Locale.US).format(tempdate) + " - " + new SimpleDateFormat("h:mm a", Locale.US).format(tempdate2);
                            options.add(option);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mdb.items(options);
                    mdb.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            try {
                                AddScheduleToCalendar(asset, schedules.getJSONObject(which));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mdb.show();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends one analytics event; the callers here pass -1 as the value for button events and 0 for
     * notification opens.
     */
    public void TrackEvent(String category, String action, String label, int value) {
        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();
        eb.setCategory(category);
        eb.setAction(action);
        eb.setLabel(label);
        eb.setValue(value);
        ((AppController) MainActivity.this.getApplicationContext()).GetTracker().send(eb.build());
    }
    /**
     * In one transaction, removes the asset from the saved section's list if it is there, or else
     * adds the stored asset with that id; an unknown id or a missing section changes nothing.
     * Removal only unlinks the asset, and if no other section lists it, the sweep in onCreate
     * deletes it on a later launch.
     */
    @Override
    public void ToggleSaveAssetForLater(final String id) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<DBCMSSection> section = realm.where(DBCMSSection.class).equalTo("path", ":saved:").findAll();
                if (section.size() > 0) {
                    RealmResults<DBCMSAsset> saved = section.get(0).getAssets().where().equalTo("id", id).findAll();
                    if (saved.size() > 0) {
                        section.get(0).getAssets().remove(saved.get(0));
                        TrackEvent("Button", "Save", "removed", -1);
                    }
                    else {
                        RealmResults<DBCMSAsset> assets = realm.where(DBCMSAsset.class).equalTo("id", id).findAll();
                        if (assets.size() > 0) {
                            section.get(0).getAssets().add(assets.get(0));
                            TrackEvent("Button", "Save", "added", -1);
                        }
                    }
                }
            }
        });
    }
    /**
     * True when the saved section's asset list holds an asset with this id; false when that
     * section is missing.
     */
    @Override
    public boolean SavedForLater(String id) {
        boolean result = false;
        RealmResults<DBCMSSection> section = realm.where(DBCMSSection.class).equalTo("path", ":saved:").findAll();
        if (section.size() != 0) {
            RealmResults<DBCMSAsset> saved = section.get(0).getAssets().where().equalTo("id", id).findAll();
            result = saved.size() != 0;
        }
        return result;
    }
    /**
     * Pushes the preferences page like ViewSAMLogin and marks a rebuild, so tab visibility changes
     * made there apply when depth returns to 0.
     */
    public void ManagePreferences() {
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        if (pager != null) {
            cachedfragments.addAll(pageradapter.removeItems(currpage + 1));
            HideRootMenu();
            shareintents.add(null);
            trackdepth++;
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            Fragment fragment = Fragment.instantiate(this, MainActivityPreferencesFragment.class.getName());
            pageradapter.appendItem(fragment);
            pager.setCurrentItem(currpage + 1);
            updatemenu = true;
        }
    }
    /**
     * Fills the newest share entry, the one for the newest detail page; at root the list is empty
     * and the call does nothing.
     */
    @Override
    public void SetShareIntent(Intent shareintent) {
        if (shareintents.size() > 0) {
            shareintents.set(shareintents.size()-1, shareintent);
        }
    }
    /**
     * Visibility comes from the two flags that the Show and Hide methods set before invalidating
     * the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_settings).setVisible(showsettingsbutton);
        menu.findItem(R.id.action_share).setVisible(showsharebutton);
        return true;
    }
    /**
     * Up goes back one page and leaves the pop to onPageSelected. Share uses the newest entry and
     * opens a chooser only when some app can handle it, tracking the subject; a null entry does
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
            if (pager != null) {
                pager.setCurrentItem(currpage - 1);
            }
        }
        if (id == R.id.action_settings) {
            ManagePreferences();
        }
        else if (id == R.id.action_share && shareintents.size() > 0) {
            Intent intent = shareintents.get(shareintents.size() - 1);
            if (intent != null) {
                Intent chooser = Intent.createChooser(intent, "Save/Share to");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                    TrackEvent("Button", "Share", intent.getStringExtra(Intent.EXTRA_SUBJECT), -1);
                }
            }
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Only an asset page gets a chance to consume back; any other page type returns false.
     */
    public boolean BackPressedHandled() {
        Fragment fragment = pageradapter.getItem(currpage);
        if (fragment instanceof MainActivityAssetFragment) {
            return ((MainActivityAssetFragment)fragment).HandleBackPressed(this);
        }
        return false;
    }
    /**
     * At root, back takes the default action; otherwise, if the page did not consume it, the pager
     * goes back one page and onPageSelected pops the stack.
     */
    @Override
    public void onBackPressed() {
        if (trackdepth == 0) {
            super.onBackPressed();
        }
        else if (!BackPressedHandled()) {
            ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
            if (pager != null) {
                pager.setCurrentItem(currpage - 1);
            }
        }
    }
    /**
     * Pager adapter over a caller-supplied list of existing fragment instances; every mutator
     * calls notifyDataSetChanged so the pager re-reads getCount and getItemPosition.
     */
    public class MainPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments;
        public MainPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }
        /**
         * Returns the fragment that was at position before the swap.
         */
        public Fragment replaceItem(int position, Fragment fragment) {
            Fragment result = fragments.set(position, fragment);
            notifyDataSetChanged();
            return result;
        }
        public void appendItem(Fragment fragment) {
            fragments.add(fragment);
            notifyDataSetChanged();
        }
        public void appendItems(ArrayList<Fragment> fragmentset) {
            fragments.addAll(fragmentset);
            notifyDataSetChanged();
        }
        public Fragment removeItem(int position) {
            Fragment result = fragments.remove(position);
            notifyDataSetChanged();
            return result;
        }
        /**
         * Removes everything from startpos to the end in order, with a single notification.
         * Example: five pages and startpos 2 return pages 2, 3 and 4 and leave two; a startpos at
         * or past the end returns an empty list.
         */
        public ArrayList<Fragment> removeItems(int startpos) {
            ArrayList<Fragment> result = new ArrayList<Fragment>();
            while (fragments.size() > startpos) {
                Fragment fragment = fragments.remove(startpos);
                result.add(fragment);
            }
            notifyDataSetChanged();
            return result;
        }
        public void clearItems() {
            fragments.clear();
            notifyDataSetChanged();
        }
        /**
         * Reports a fragment's current index, or POSITION_NONE once it has left the list, so the
         * pager moves kept pages and destroys removed ones.
         */
        @Override
        public int getItemPosition(Object object) {
            int index = fragments.indexOf(object);
            if (index == -1) {
                index = POSITION_NONE;
            }
            return index;
        }
        /**
         * Returns the stored instance instead of creating one; an out-of-range position throws
         * IndexOutOfBoundsException.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}

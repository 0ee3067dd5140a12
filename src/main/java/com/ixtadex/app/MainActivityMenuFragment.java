/*
 * Shows one app menu page in a WebView, chosen by the "pos" argument that matches a stored menu
 * item. Link items load their URL directly. Keyword, cms, feed and search items fetch a JSON feed
 * with Volley and merge its assets into a Realm section. A Realm change listener on that section
 * then redraws the page from card HTML supplied by the host activity. Keyword, cms, feed, search
 * and saved pages expose a JavaScript bridge named "Android" that forwards taps back to the host.
 * DoRefresh is throttled by the menu item's refresh interval unless forcerefresh is set, and
 * TrackPageView calls it before sending an analytics screen view.
 */
package com.ixtadex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement MainActivityMenuFragmentListener; every page's HTML pieces,
 * spinner and navigation go through it.
 */
public class MainActivityMenuFragment extends Fragment {
    String currname;
    /**
     * Menu position taken from the "pos" argument; each Realm lookup of DBMenuItem uses it.
     */
    private int pagenum = 0;
    /**
     * lastsectionid is the id of the newest asset last rendered, and "" forces the next non-empty
     * list to be drawn. rooturl is the one URL the WebView may load itself; every other link
     * leaves the app.
     */
    private String currtype, currdata, lastsectionid, rooturl = "";
    /**
     * Copied from the menu item. When true, asset taps skip the IsSAMPassed check and GetSAMHTML
     * is not appended to the list.
     */
    private boolean free = false;
    private MainActivityMenuFragmentListener listener;
    /**
     * Opened when the fragment object is built, closed and set to null in onDestroy, and reopened
     * in onCreate when the fragment is reused.
     */
    private Realm realm = Realm.getDefaultInstance();

    private WebView wv;

    /**
     * Sections whose path matches this page; only the first result is read or written.
     */
    RealmResults<DBCMSSection> section;

    /**
     * lastrefresh is a millisecond timestamp, and 0 makes the first DoRefresh pass the throttle.
     * nextrefresh is in minutes and is replaced by the menu item's value in onCreateView.
     */
    private long lastrefresh = 0, nextrefresh = 5;
    /**
     * Bypasses the refresh throttle once. It is also left set when DoRefresh runs before the
     * WebView exists, so onCreateView performs the pending refresh.
     */
    private boolean forcerefresh = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here with a message naming the
            // interface, not later at first use.
            listener = (MainActivityMenuFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainActivityMenuFragment.MainActivityMenuFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present and carry "pos"; with none, getArguments() returns null and
        // this line throws.
        pagenum = getArguments().getInt("pos");
        lastsectionid = "";
        // The pager adds the same fragment again after destroying it: it opens its Realm anew.
        if (realm == null) realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener so committed Realm writes stop calling UpdateSectionList for a
        // view that is gone; onCreateView registers a fresh one.
        if (section != null) section.removeChangeListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the getDefaultInstance call in the field initialiser or onCreate. The null
        // then makes TrackPageView skip its work.
        realm.close();
        realm = null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        try {
            // get(0) throws if no menu item has this position; the catch below then returns the
            // inflated view with nothing loaded.
            DBMenuItem currmenuitem = realm.where(DBMenuItem.class).equalTo("pos", pagenum).findAll().get(0);
            free = currmenuitem.isFree();
            currname = currmenuitem.getName();
            currtype = currmenuitem.getType();
            currdata = currmenuitem.getData();
            // Refresh interval in minutes, as DoRefresh multiplies it by 60 * 1000.
            nextrefresh = currmenuitem.getRefresh();

            wv = (WebView) v.findViewById(R.id.web);

            if (wv != null) {
                WebSettings wvs = wv.getSettings();
                wvs.setDefaultTextEncodingName("utf-8");
                wvs.setJavaScriptEnabled(true);
                wvs.setGeolocationEnabled(true);
                wvs.setDomStorageEnabled(true);
                wvs.setDatabaseEnabled(true);
                wvs.setAllowFileAccess(true);
                // The WebView database is kept in the app's private "webview_database" directory.
                String databasePath = getActivity().getApplicationContext().getDir("webview_database",Context.MODE_PRIVATE).getPath();
                wvs.setDatabasePath(databasePath);
                wvs.setUseWideViewPort(true);

                wv.setWebChromeClient(new MainWebChromeClient());
                wv.setWebViewClient(new MainWebViewClient());

                // Third-party cookie control exists only from Lollipop on, so older devices keep
                // the WebView default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager cm = CookieManager.getInstance();
                    cm.setAcceptThirdPartyCookies(wv, true);
                }

                // Link pages get no JavaScript bridge. rooturl is set so MainWebViewClient lets
                // this first load stay inside the WebView.
                if (currtype.equals("link")) {
                    rooturl = currdata;
                    wv.loadUrl(currdata);
                } else if (currtype.equals("search") || currtype.equals("saved")) {
                    // The bridge object is reachable from page script as window.Android; its
                    // methods are declared in WebAppInterface.
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
                    section = realm.where(DBCMSSection.class).equalTo("path", ":" + currtype + ":").findAll();
                    // Fires after any committed change to the matching sections, including writes
                    // made on another Realm instance in DoRefresh's response handler, and redraws
                    // the page.
                    section.addChangeListener(new RealmChangeListener<RealmResults<DBCMSSection>>() {
                        @Override
                        public void onChange(RealmResults<DBCMSSection> element) {
                            UpdateSectionList();
                        }
                    });
                    // Draws immediately from whatever is already stored, before any network
                    // request.
                    UpdateSectionList();
                } else if (currtype.equals("keyword") || currtype.equals("cms") || currtype.equals("feed")) {
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
                    // Feed-type sections are keyed by the menu item's name, matching
                    // SectionPath().
                    section = realm.where(DBCMSSection.class).equalTo("path", currname).findAll();
                    section.addChangeListener(new RealmChangeListener<RealmResults<DBCMSSection>>() {
                        @Override
                        public void onChange(RealmResults<DBCMSSection> element) {
                            UpdateSectionList();
                        }
                    });
                    UpdateSectionList();
                }
            }

            // Set when DoRefresh or RunSearch ran before wv was assigned; the refresh is done now
            // that the WebView is ready.
            if (forcerefresh) {
                DoRefresh();
            }
        } catch (Exception e) {
            // Any failure above leaves a blank page, but the view is still returned so the pager
            // keeps working.
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Page script calls these methods on a WebView background thread, so each one posts its work
     * to the UI thread before touching the listener or Realm.
     */
    public class WebAppInterface {
        WebAppInterface(Context c) { }

        @JavascriptInterface
        public void ViewCMSAsset(final String id) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assets open directly on free pages or once the host reports the SAM check
                    // passed; otherwise the host's SAM login is shown instead.
                    if (free || listener.IsSAMPassed()) {
                        listener.ViewCMSAsset(id);
                    } else {
                        listener.ViewSAMLogin();
                    }
                }
            });
        }

        @JavascriptInterface
        public void ViewYouTubeVideo(final String id, final String videoid) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (free || listener.IsSAMPassed()) {
                        listener.ViewCMSYouTubeAsset(id, videoid);
                    } else {
                        listener.ViewSAMLogin();
                    }
                }
            });
        }

        @JavascriptInterface
        public void AddToCalendar(final String id, final String asset) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The asset arrives as a JSON string from script; malformed JSON is only
                        // logged and nothing is added.
                        listener.AddToCalendar(id, new JSONObject(asset));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void PassSAMCheck() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Recorded in the host, so later taps on any page pass the gate in
                    // ViewCMSAsset and ViewYouTubeVideo.
                    listener.SetSAMPassed();
                }
            });
        }

        @JavascriptInterface
        public void RunSearch(final String terms) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Submitting the same terms as the stored "search_last" does nothing: no
                    // clearing and no request.
                    if (!prefs.getString("search_last", "").equals(terms)) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("search_last", terms);
                        edit.apply();
                        // Clears the previous results and resets paging to 0 so the new search
                        // starts at its first page. If the section does not exist yet, it is
                        // created under SectionPath().
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                DBCMSSection currsection;
                                if (section.size() > 0) {
                                    currsection = section.get(0);
                                } else {
                                    currsection = realm.createObject(DBCMSSection.class);
                                    currsection.setPath(SectionPath());
                                    currsection.setNextstart(0);
                                }

                                RealmList<DBCMSAsset> sectionassets = currsection.getAssets();
                                sectionassets.clear();
                                currsection.setNextstart(0);
                            }
                        });
                        // Makes DoRefresh skip the time throttle so the new terms are fetched at
                        // once.
                        forcerefresh = true;
                        DoRefresh();
                    }
                }
            });
        }
    }

    // Search and saved sections are stored under ":search:" and ":saved:", the others under their menu name.
    private String SectionPath() {
        return currtype.equals("search") || currtype.equals("saved") ? ":" + currtype + ":" : currname;
    }

    /**
     * Reloads a link page or requests the next feed page. The response is written to Realm, and
     * the section's change listener redraws the WebView.
     */
    public void DoRefresh() {
        // Example: with nextrefresh 5 and a refresh at time T, calls before T + 300000 ms return
        // without doing anything.
        if (forcerefresh || lastrefresh + nextrefresh * 60 * 1000 <= System.currentTimeMillis()) {
            // The stamp is taken before the request, so a failed request still counts as a refresh
            // until the interval passes.
            lastrefresh = System.currentTimeMillis();
            forcerefresh = false;
            try {
                if (wv == null) {
                    // No WebView yet: the refresh stays pending and onCreateView runs it once the
                    // view is set up.
                    forcerefresh = true;
                } else {
                    if (currtype.equals("link")) {
                        rooturl = currdata;
                        wv.loadUrl(currdata);
                    } else if (currtype.equals("keyword") || currtype.equals("cms") || currtype.equals("feed") || currtype.equals("search")) {
                        listener.ShowNetworkSpinner();
                        RequestQueue queue = ((AppController) getActivity().getApplication()).GetVolleyQueue();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String url;

                        if (currtype.equals("feed")) {
                            // A feed item's data is already a full URL with a query string, so the
                            // options are appended with "&".
                            url = currdata + "&teaser=150&expandschedules=1&expandlinks=1";
                        } else {
                            url = "https://api.news-site.example/feeder/?ver=1&action=recent&limit=25&nq=%23nomobile&type=article,collection,link,youtube&teaser=150&expandschedules=1&expandlinks=1";
                        }
                        // The host's maximum width is sent as both the full and the preview width.
                        url += "&maxwidth=" + listener.GetMaxWidth() + "&maxpreviewwidth=" + listener.GetMaxWidth();
                        // Continues from the offset the last response stored in nextstart. A
                        // section that does not exist yet starts at 0.
                        if (section.size() > 0) {
                            url += "&start=" + section.get(0).getNextstart();
                        } else {
                            url += "&start=0";
                        }
                        try {
                            if (currtype.equals("keyword")) {
                                url += "&keyword=" + URLEncoder.encode(currdata, "UTF-8");
                            } else if (currtype.equals("cms")) {
                                url += "&section=" + URLEncoder.encode(currdata, "UTF-8");
                            } else if (currtype.equals("search")) {
                                // With no stored search terms the URL is blanked, and no request
                                // is sent below.
                                if (!prefs.getString("search_last", "").equals("")) {
                                    url += "&q=" + URLEncoder.encode(prefs.getString("search_last", ""), "UTF-8");
                                } else {
                                    url = "";
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        Log.d("Feeder", url);

                        // Without a request the spinner is hidden and the current stored state is
                        // redrawn; for search this shows the empty page with the search box.
                        if (url.equals("")) {
                            listener.HideNetworkSpinner();
                            UpdateSectionList();
                        } else {
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(final JSONObject response) {
                                            // The spinner is hidden before the attachment check,
                                            // so it clears even if the fragment has gone.
                                            listener.HideNetworkSpinner();

                                            Activity activity = getActivity();
                                            // A response arriving after the fragment is detached
                                            // is dropped without writing anything.
                                            if (activity != null) {
                                                AppController ac = (AppController) activity.getApplicationContext();
                                                // The application's dblock is held around the write
                                                // and released only after this Realm instance is
                                                // closed.
                                                ac.dblock.lock();
                                                // A separate Realm instance for this callback, which
                                                // shadows the fragment's field; it is closed below.
                                                Realm realm = Realm.getDefaultInstance();
                                                try {
                                                    realm.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            DBCMSSection currsection;
                                                            if (section.size() > 0) {
                                                                currsection = section.get(0);
                                                            } else {
                                                                currsection = realm.createObject(DBCMSSection.class);
                                                                currsection.setPath(SectionPath());
                                                                currsection.setNextstart(0);
                                                            }
                                                            try {
                                                                RealmList<DBCMSAsset> sectionassets = currsection.getAssets();
                                                                JSONArray assets = response.getJSONArray("assets");
                                                                for (int x=0; x<assets.length(); x++) {
                                                                    JSONObject asset = assets.getJSONObject(x);
                                                                    DBCMSAsset dbasset;
                                                                    // Assets are shared by id across sections: an
                                                                    // existing one is updated in place, so every section
                                                                    // listing it sees the new data.
                                                                    RealmResults<DBCMSAsset> assetsearch = realm.where(DBCMSAsset.class).equalTo("id", asset.getString("id")).findAll();
                                                                    if (assetsearch.size() > 0) {
                                                                        dbasset = assetsearch.get(0);
                                                                    } else {
                                                                        dbasset = realm.createObject(DBCMSAsset.class);
                                                                        dbasset.setId(asset.getString("id"));
                                                                    }
                                                                    dbasset.setType(asset.getString("type"));
                                                                    dbasset.setStarttime(asset.getInt("starttime"));
                                                                    dbasset.setLastupdated(asset.getInt("lastupdated"));
                                                                    // The whole JSON object is stored so
                                                                    // UpdateSectionList can build cards from it later.
                                                                    dbasset.setInfo(asset.toString());
                                                                    // Keeps each asset at most once in this section's
                                                                    // list, even when later pages return it again.
                                                                    if (sectionassets.indexOf(dbasset) == -1) {
                                                                        currsection.getAssets().add(dbasset);
                                                                    }
                                                                }
                                                                assets = response.getJSONArray("deletedassets");
                                                                for (int x=0; x<assets.length(); x++) {
                                                                    JSONObject asset = assets.getJSONObject(x);
                                                                    // Deleted assets are removed from Realm entirely,
                                                                    // which also drops them from every section list.
                                                                    realm.where(DBCMSAsset.class).equalTo("id", asset.getString("id")).findAll().deleteAllFromRealm();
                                                                }
                                                                RealmResults<DBCMSAsset> extraelements = currsection.getAssets().sort("starttime", Sort.ASCENDING);
                                                                // Keeps the 25 newest by starttime. Example: with 30
                                                                // assets, x runs 0 to 4 and unlinks the five oldest;
                                                                // with 25 or fewer, size-25 is at most 0 and nothing
                                                                // is removed. Removed assets stay in Realm.
                                                                for (int x=0; x<extraelements.size()-25; x++) {
                                                                    DBCMSAsset asset = extraelements.get(x);
                                                                    int pos = sectionassets.indexOf(asset);
                                                                    if (pos > -1) {
                                                                        sectionassets.remove(pos);
                                                                    }
                                                                }
                                                                // The server's offset is saved and becomes the next
                                                                // request's "start" value.
                                                                currsection.setNextstart(response.getInt("nextstart"));
                                                            } catch (JSONException e) {
                                                                // Caught inside execute, so the transaction still
                                                                // commits whatever assets were written before the
                                                                // JSON error.
                                                                Toast.makeText(getContext(), "Section update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    // Covers failures of the transaction itself; the
                                                    // Realm is still closed and the lock released
                                                    // afterwards.
                                                    Toast.makeText(getContext(), "Section update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }
                                                realm.close();
                                                ac.dblock.unlock();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Network errors only clear the spinner; stored
                                            // content stays and the refresh time is not reset.
                                            listener.HideNetworkSpinner();
                                        }
                                    });
                            queue.add(request);
                        }
                    } else if (!currtype.equals("saved")) {
                        // Unknown menu types show a static notice instead of content.
                        String html = listener.GetInitCardHTML();
                        html += "<div class=\"card loader\">";
                        html += "<div class=\"cardbody\">";
                        html += "<p>Menu item type is not known.  There might be a newer version of this app available.</p>";
                        html += "</div>";
                        html += "</div>";

                        html += listener.GetCloseCardHTML();
                        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class MainWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The WebView's location prompt is handed to MainActivity, which is given the origin
            // and the callback that grants or refuses access.
            MainActivity.AskGeolocationPermission(getActivity(), origin, callback);
        }
    }

    private class MainWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MainActivity act = (MainActivity) getActivity();
            // Every link followed is reported to analytics before it is routed, including the root
            // URL.
            if (act != null)
                act.TrackEvent("URL", "Follow", url, -1);
            try {
                // Phone links open the dialer with the number filled in, not a call.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    String email = url.substring(7);
                    if (email.contains("?")) email = email.substring(0, email.indexOf("?"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                    // Subject and body come from the mailto query; only the first value of each is
                    // used.
                    Map<String,List<String>> params = MainActivity.getUrlParameters(url);
                    if (params.containsKey("subject")) intent.putExtra(Intent.EXTRA_SUBJECT, params.get("subject").get(0));
                    if (params.containsKey("body")) intent.putExtra(Intent.EXTRA_TEXT, params.get("body").get(0));
                    startActivity(intent);
                } else if (url.equals(rooturl)) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivityMenuFragment.this.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // true stops the WebView from loading the URL itself; this is also returned after a
            // caught failure.
            return true;
        }
    }

    /**
     * Redraws the page from Realm in one of three states: no section, a section with assets, or an
     * empty section. It re-reads the menu item's type into a local that shadows the field.
     */
    private void UpdateSectionList() {
        try {
            DBMenuItem currmenuitem = realm.where(DBMenuItem.class).equalTo("pos", pagenum).findAll().get(0);
            String currtype = currmenuitem.getType();
            if (section.size() == 0) {
                // Show loading screen if section is empty; the next list is rendered whatever its newest asset
                lastsectionid = "";

                String html = listener.GetInitCardHTML();

                if (currtype.equals("search")) {
                    html += listener.GetSearchHTML();
                    html += "<div class=\"card loader\">";
                    html += "<div class=\"cardbody\">";
                    html += "<h2>No items found</h2>";
                    html += "<p>Enter new search terms in the box above.</p>";
                    html += "</div>";
                    html += "</div>";
                } else if (currtype.equals("saved")) {
                    html += "<div class=\"card loader\">";
                    html += "<div class=\"cardbody\">";
                    html += "<h2>No saved items</h2>";
                    html += "<p>Add items to your saved items list by opening a story and tapping the <span class=\"not-saved\">⭐</span> icon.</p>";
                    html += "</div>";
                    html += "</div>";
                } else {
                    html += listener.GetLoaderCardHTML(currmenuitem.getName());
                }

                html += listener.GetCloseCardHTML();

                wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                DBCMSSection currsection = section.get(0);
                // Newest first, so index 0 is the asset compared with lastsectionid.
                RealmResults<DBCMSAsset> assets = currsection.getAssets().sort("starttime", Sort.DESCENDING);
                if (assets.size() > 0) {
                    // Only re-render when the newest asset has changed
                    if (!assets.get(0).getId().equals(lastsectionid)) {
                        String html = listener.GetInitCardHTML();
                        if (currtype.equals("search")) html += listener.GetSearchHTML();
                        for (int x = 0; x < assets.size(); x++) {
                            // The ad goes before the fourth card, so lists of three or fewer
                            // assets show no ad. Its path is "/" plus the menu item's data.
                            if (x == 3) {
                                html += listener.GetAdHTML("/" + currmenuitem.getData());
                            }
                            try {
                                // Each card is built from the stored JSON; an entry that fails to
                                // parse is skipped and the rest still render.
                                JSONObject asset = new JSONObject(assets.get(x).getInfo());
                                html += listener.GetCardAssetHTML(asset);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Non-free pages end with the host's SAM block.
                        if (!free) {
                            html += listener.GetSAMHTML();
                        }

                        html += listener.GetCloseCardHTML();

                        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        // Only the newest id is remembered, so an update that changes just older
                        // assets leaves the page as it is until a new newest asset arrives.
                        lastsectionid = assets.get(0).getId();
                    }
                } else {
                    // Section exists but holds no assets
                    lastsectionid = "";

                    String html = listener.GetInitCardHTML();

                    if (currtype.equals("search")) html += listener.GetSearchHTML();

                    html += "<div class=\"card loader\">";
                    html += "<div class=\"cardbody\">";
                    if (currtype.equals("search")) {
                        html += "<h2>No items found</h2>";
                        html += "<p>Enter new search terms in the box above.</p>";
                    } else if (currtype.equals("saved")) {
                        html += "<h2>No saved items</h2>";
                        html += "<p>Add items to your saved items list by opening a story and tapping the <span class=\"not-saved\">⭐</span> icon.</p>";
                    } else {
                        html += "<h2>No items found</h2>";
                        html += "<p>Unable to locate any articles for this section.  Perhaps there is an updated version of the app in the store?</p>";
                    }
                    html += "</div>";
                    html += "</div>";

                    html += listener.GetCloseCardHTML();

                    wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses this fragment's own Realm and position.
     */
    public void TrackPageView(Context context) {
        TrackPageView(context, realm, pagenum);
    }

    public void TrackPageView(Context context, Realm realm, int pagenum) {
        // After onDestroy the Realm is null, and then neither a refresh nor a hit happens.
        if (realm != null) {
            // Paging onto this fragment triggers a refresh, subject to the same throttle as
            // DoRefresh.
            DoRefresh();

            HitBuilders.ScreenViewBuilder svb = new HitBuilders.ScreenViewBuilder();

            // Dimensions 1 to 4 are the same for every screen view.
            svb.setCustomDimension(1, "native app");
            svb.setCustomDimension(2, "news-site.example");
            svb.setCustomDimension(3, "com.ixtadex.app");
            svb.setCustomDimension(4, "section");

            RealmResults<DBMenuItem> menuitems = realm.where(DBMenuItem.class).equalTo("pos", pagenum).findAll();
            // If no menu item has this position, no screen view is sent.
            if (menuitems.size() >= 1) {
                DBMenuItem currmenuitem = menuitems.get(0);
                String currtype = currmenuitem.getType();
                String currdata = currmenuitem.getData();

                if (currtype.equals("link")) {
                    svb.setCustomDimension(6, "newsapp");
                    svb.setCustomDimension(7, currmenuitem.getName());
                    svb.setCustomDimension(11, "/newsapp/" + currmenuitem.getName());
                    svb.setCustomDimension(25, currdata);
                } else if (currtype.equals("saved")) {
                    svb.setCustomDimension(6, "newsapp");
                    svb.setCustomDimension(7, "saved");
                    svb.setCustomDimension(11, "/newsapp/saved");
                } else if (currtype.equals("keyword")) {
                    svb.setCustomDimension(6, "newsapp");
                    svb.setCustomDimension(7, currdata);
                    svb.setCustomDimension(11, "/newsapp/" + currdata);
                } else if (currtype.equals("cms")) {
                    String path2 = currdata;
                    // The leading slash is stripped, then the path is split with -1 so trailing
                    // empty segments are kept. Example: "/news/local/" gives "news", "local" and
                    // "" as dimensions 6, 7 and 8. At most five segments fill dimensions 6 to 10.
                    if (path2.length() > 0 && path2.charAt(0) == '/') path2 = path2.substring(1);
                    String[] link = path2.split("/", -1);
                    for (int x=0; x<5 && x<link.length; x++) {
                        svb.setCustomDimension(x+6, link[x]);
                    }
                    svb.setCustomDimension(11, "/" + currdata);
                }

                svb.setCustomDimension(21, "Tucson");
                svb.setCustomDimension(51, "Tucson");
                svb.setCustomDimension(52, "1");

                ((AppController) context.getApplicationContext()).GetTracker().setScreenName(currmenuitem.getName());
                ((AppController) context.getApplicationContext()).GetTracker().send(svb.build());
            }
        }
    }

    /**
     * Host callbacks. Every page is wrapped in GetInitCardHTML and GetCloseCardHTML, with card,
     * ad, search and SAM fragments placed between them.
     */
    public interface MainActivityMenuFragmentListener {
        void ShowNetworkSpinner();
        void HideNetworkSpinner();
        void SetSAMPassed();
        boolean IsSAMPassed();
        void ViewSAMLogin();
        void ViewCMSAsset(String id);
        void ViewCMSYouTubeAsset(String id, String videoid);
        void AddToCalendar(String id, JSONObject asset);
        /**
         * Sent as both maxwidth and maxpreviewwidth in feed requests.
         */
        int GetMaxWidth();
        String GetInitCardHTML();
        String GetLoaderCardHTML(String section);
        String GetCardAssetHTML(JSONObject asset);
        String GetSAMHTML();
        /**
         * Receives "/" plus the menu item's data from UpdateSectionList.
         */
        String GetAdHTML(String url);
        String GetSearchHTML();
        String GetCloseCardHTML();
    }
}

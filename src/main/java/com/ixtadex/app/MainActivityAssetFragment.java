/*
 * Shows one CMS asset in a WebView from a local Realm store, and refreshes that store from a JSON
 * feed over Volley. Fetched assets are upserted into Realm, and live result listeners then
 * re-render the page. An asset renders in one of three ways: a numbered card list for collections,
 * a direct page load for links, or an article page built from the stored JSON. Calls must run in
 * order: onAttach binds the host listener, onCreate reads the arguments, onCreateView opens Realm,
 * registers listeners, renders and fetches, and onDestroyView removes listeners and closes Realm.
 * Page script reaches the host through the "Android" bridge, and most link taps are handed to
 * other apps.
 */
package com.ixtadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every piece of HTML chrome, ad markup, share handling and spinner control comes from the host
 * through the listener, so this class only puts content in order.
 */
public class MainActivityAssetFragment extends Fragment {
    /**
     * Set in onAttach from the host context, so it can be used from onCreate onward.
     */
    private MainActivityAssetFragmentListener listener;
    /**
     * Opened in onCreateView and closed in onDestroyView; network replies can arrive after the
     * close, so they check isClosed first.
     */
    private Realm realm;
    private WebView wv;
    private FrameLayout fullscreenlayout;

    private String assetid;
    /**
     * The lastupdated value of the parent asset last rendered; 0 forces the next render, and it is
     * set back to 0 when parsing fails so a later change tries again.
     */
    private int lastupdated;
    /**
     * Hash of the child result set's lastupdated values, used to skip redundant collection
     * renders; set back to 0 whenever the child query is rebuilt.
     */
    private int collectionstamp;
    /**
     * Permalink of a link-type asset; the web view client lets the WebView load this one URL
     * itself instead of sending it to another app.
     */
    private String rooturl;

    /**
     * From the "children" argument; when true, the asset renders as a collection whatever its
     * type.
     */
    private boolean viewchildren;
    /**
     * Live results for the single asset id; they update after each Realm transaction and trigger
     * UpdateAssetView.
     */
    RealmResults<DBCMSAsset> currasset;
    /**
     * Null until a collection render builds the child query.
     */
    RealmResults<DBCMSAsset> collectionassets;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise attaching fails at once
            // with a descriptive message.
            listener = (MainActivityAssetFragmentListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainActivityAssetFragment.MainActivityAssetFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No null check, so the fragment must be created with an arguments bundle holding "id" and
        // "children".
        Bundle args = getArguments();
        assetid = args.getString("id");
        viewchildren = args.getBoolean("children");
        // Starting at 0 means the first stored asset with a nonzero lastupdated always renders.
        lastupdated = 0;
        rooturl = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        // Set up the web view
        wv = (WebView)v.findViewById(R.id.web);
        // The WebView, Realm, initial render and fetch are all set up only when the inflated
        // layout contains the web view.
        if (wv != null) {
            WebSettings wvs = wv.getSettings();
            wvs.setDefaultTextEncodingName("utf-8");
            wvs.setJavaScriptEnabled(true);
            wvs.setGeolocationEnabled(true);
            wvs.setDomStorageEnabled(true);
            wvs.setDatabaseEnabled(true);
            wvs.setAllowFileAccess(true);
            // WebView database storage goes into an app-private directory named
            // "webview_database".
            String tempPath = getActivity().getApplicationContext().getDir("webview_database", Context.MODE_PRIVATE).getPath();
            wvs.setDatabasePath(tempPath);
            wvs.setUseWideViewPort(true);
            wv.setWebChromeClient(new MainWebChromeClient());
            wv.setWebViewClient(new MainWebViewClient());
            // setAcceptThirdPartyCookies exists only from Lollipop; older versions keep their
            // default cookie behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptThirdPartyCookies(wv, true);
            }

            // Set up the Realm for this fragment
            realm = Realm.getDefaultInstance();

            // Live query on the id; it is empty until the asset has been stored by a fetch.
            currasset = realm.where(DBCMSAsset.class).equalTo("id", assetid).findAll();
            currasset.addChangeListener(new RealmChangeListener<RealmResults<DBCMSAsset>>() {
                @Override
                public void onChange(RealmResults<DBCMSAsset> element) {
                    UpdateAssetView();
                }
            });
            // Renders stored data at once, before any network reply; with nothing stored this
            // shows the loader card.
            UpdateAssetView();

            // Asks the feed for just this asset with links expanded, sized to the host's max
            // width. The reply is written to Realm, and the change listener above re-renders.
            String url = "https://feed-api.example/feeder/?ver=1&action=published&teaser=150&expandschedules=1";
            url += "&maxwidth=" + listener.GetMaxWidth() + "&maxpreviewwidth=" + listener.GetMaxWidth();
            url += "&id=" + assetid + "&expandlinks=1";
            UpdateAssets(url);
        }

        // Looked up for MainWebChromeClient, which moves full-screen video into this layout.
        fullscreenlayout = (FrameLayout)v.findViewById(R.id.fullscreen);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards lifecycle to the WebView so page activity pauses and resumes with the fragment.
        wv.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        wv.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed before the Realm that owns these results is closed.
        currasset.removeChangeListeners();
        if (collectionassets != null) collectionassets.removeChangeListeners();
        realm.close();
    }

    /**
     * Fetches a feed URL and upserts every returned asset in one Realm transaction. It does
     * nothing once detached. The spinner is hidden on both success and error, and rendering
     * happens only through the Realm change listeners.
     */
    private void UpdateAssets(String url) {
        Activity act = getActivity();
        if (act != null) {
            listener.ShowNetworkSpinner();
            RequestQueue queue = ((AppController) act.getApplication()).GetVolleyQueue();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            listener.HideNetworkSpinner();
                            // The view may have been destroyed while the request was in flight;
                            // writing to a closed Realm would throw.
                            if (realm.isClosed()) return;
                            // The JSONException is caught inside execute, so the transaction still
                            // commits whatever assets were written before the failing one.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    try {
                                        JSONArray assets = response.getJSONArray("assets");
                                        for (int x = 0; x < assets.length(); x++) {
                                            JSONObject asset = assets.getJSONObject(x);
                                            // Upsert by id. If the feed returns an id already
                                            // stored, that row is updated in place; an unknown id
                                            // creates a new row.
                                            RealmResults<DBCMSAsset> assetsearch = realm.where(DBCMSAsset.class).equalTo("id", asset.getString("id")).findAll();
                                            DBCMSAsset dbasset;
                                            if (assetsearch.size() > 0)
                                                dbasset = assetsearch.get(0);
                                            else {
                                                dbasset = realm.createObject(DBCMSAsset.class);
                                                dbasset.setId(asset.getString("id"));
                                            }

                                            dbasset.setType(asset.getString("type"));
                                            dbasset.setStarttime(asset.getInt("starttime"));
                                            dbasset.setLastupdated(asset.getInt("lastupdated"));
                                            // The full asset JSON is kept as text, and each render
                                            // parses it again; type, starttime and lastupdated are
                                            // also copied out as fields.
                                            dbasset.setInfo(asset.toString());
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(getContext(), "Asset update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.HideNetworkSpinner();
                }
            });
            queue.add(request);
        }
    }

    /**
     * Picks one of four renders: a loader page when the asset isn't stored, a collection, a link
     * page, or a built article. Repeat notifications with the same lastupdated are ignored.
     */
    private void UpdateAssetView() {
        // Built from the host's card wrapper with an empty loader card between the opening and
        // closing parts.
        if (currasset.size() == 0) {
            String html = listener.GetInitCardHTML();
            html += listener.GetLoaderCardHTML("");
            html += listener.GetCloseCardHTML();
            wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
        else {
            // Only update if changed
            if (lastupdated == currasset.get(0).getLastupdated()) return;
            DBCMSAsset asset = currasset.get(0);
            lastupdated = asset.getLastupdated();

            // Any missing required key in this block ends the render and clears lastupdated.
            try {
                JSONObject info = new JSONObject(asset.getInfo());

                // The share action is rebuilt with the title and permalink each time a new version
                // of the asset is rendered.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, info.getString("title"));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, info.getString("permalink"));
                listener.SetShareIntent(intent);

                // Collection branch, also taken for any asset when the fragment was opened with
                // children=true.
                if (viewchildren || asset.getType().equals("collection")) {
                    // The bridge is registered under "Android" again on each render, so page
                    // script can call WebAppInterface methods.
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                    // Builds an OR query over the child ids: children a, b, c give id==a OR id==b
                    // OR id==c.
                    RealmQuery<DBCMSAsset> query = realm.where(DBCMSAsset.class);
                    JSONArray assets = info.getJSONArray("children");
                    // Ids are never null, so a collection without children matches nothing.
                    if (assets.length() == 0) query = query.equalTo("id", (String) null);
                    for (int x = 0; x < assets.length(); x++) {
                        if (x > 0) query = query.or();
                        query = query.equalTo("id", assets.getJSONObject(x).getString("id"));
                    }
                    // Cleared so UpdateCollectionAssetView renders the new result set even if its
                    // stamp matches the old one.
                    collectionstamp = 0;
                    // Detaches the previous child query so only the current set triggers
                    // re-renders.
                    if (collectionassets != null) collectionassets.removeChangeListeners();
                    collectionassets = query.findAll();
                    collectionassets.addChangeListener(new RealmChangeListener<RealmResults<DBCMSAsset>>() {
                        @Override
                        public void onChange(RealmResults<DBCMSAsset> element) {
                            UpdateCollectionAssetView();
                        }
                    });
                    UpdateCollectionAssetView();

                    // Second fetch with children expanded so the child assets get stored, which
                    // fires the collection listener. A reply that leaves the parent's lastupdated
                    // unchanged is stopped by the early return above, so this does not repeat on
                    // its own.
                    String url = "https://feed-api.example/feeder/?ver=1&action=published&teaser=150&expandschedules=1";
                    url += "&maxwidth=" + listener.GetMaxWidth() + "&maxpreviewwidth=" + listener.GetMaxWidth();
                    url += "&id=" + assetid + "&expandchildren=1&expandlinks=1";
                    UpdateAssets(url);
                }
                else if (asset.getType().equals("link")) {
                    // Set before loadUrl so shouldOverrideUrlLoading can see the page's own URL
                    // when it arrives.
                    rooturl = info.getString("permalink");
                    wv.loadUrl(info.getString("permalink"));
                }
                else {
                    // Article branch: one HTML string is built from the asset JSON and loaded at
                    // the end.
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                    String html = listener.GetInitAssetHTML();

                    // The image URL and title further down are placed into the markup exactly as
                    // received.
                    if (info.has("imageurl"))
                        html += "<div class=\"masthead\"><img src=\"" + info.getString("imageurl") + "\"></div>";

                    // A sponsored article gets a header here, and later gets no inline ad and no
                    // interstitial.
                    boolean sponsored = listener.IsSponsored(info);
                    if (sponsored)
                        html += "<div class=\"cardheader\"><h1>Sponsored</h1></div>";

                    html += "<div class=\"content\">";

                    html += "<h1>" + info.getString("title") + "</h1>";
                    html += "<div class=\"save-for-later\">";
                    // Both star spans are always written; SavedForLater only decides which one
                    // starts hidden.
                    if (listener.SavedForLater(assetid)) {
                        html += "<span class=\"not-saved\" style=\"display: none;\">\u2B50</span>";
                        html += "<span class=\"saved\">\uD83C\uDF1F</span>";
                    } else {
                        html += "<span class=\"not-saved\">\u2B50</span>";
                        html += "<span class=\"saved\" style=\"display: none;\">\uD83C\uDF1F</span>";
                    }
                    html += "</div>";
                    if (info.has("authors") && info.getJSONArray("authors").length() > 0) {
                        JSONObject author = info.getJSONArray("authors").getJSONObject(0);
                        // Only the first author's avatar is used, and it is skipped when empty.
                        if (!author.getString("avatar").isEmpty())
                            html += "<img class=\"avatar\" src=\"" + author.getString("avatar") + "\">";
                    }
                    // The subheadline is optional and must be non-empty; byline has no such check,
                    // so a missing byline ends the render through the outer catch.
                    if (info.getJSONObject("properties").has("subheadline") && !info.getJSONObject("properties").getString("subheadline").equals(""))
                        html += "<p class=\"subhead\">" + info.getJSONObject("properties").getString("subheadline") + "</p>\n";
                    html += "<p class=\"byline\">" + info.getJSONObject("properties").getString("byline") + "</p>\n";
                    try {
                        int starttime = asset.getStarttime();
                        // starttime is in seconds; multiplying by 1000L does the maths in long, so
                        // values like 2,000,000,000 s do not overflow int.
                        Date tempdate = new Date(starttime * 1000L);
                        // Pattern gives abbreviated weekday, full month name, day, year and
                        // 12-hour time with AM/PM, in US English and the device time zone.
                        String pubdate = new SimpleDateFormat("E, MMMM d, yyyy, h:mm a", Locale.US).format(tempdate);
                        html += "<p class=\"pubdate\">" + pubdate + "</p>\n";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    html += "<div class=\"main\">";
                    String body = info.getString("body");
                    // The page is loaded without a base URL, so quoted protocol-relative
                    // references have no scheme to inherit and are given https.
                    body = body.replaceAll("\"//", "\"https://");

                    if (!sponsored) {
                        // pos is where the inline ad is spliced in; when the lookup returns -1,
                        // the ad goes at the end of the body.
                        int pos = MainActivity.NthIndexOf(body, "</p>\n", 3);
                        if (pos == -1)
                            pos = body.length();

                        // The first section, or an empty string when there is none, chooses both
                        // the interstitial and the inline ad.
                        JSONArray sections = info.getJSONArray("sections");
                        String firstsection = "";
                        if (sections.length() > 0)
                            firstsection = sections.getString(0);
                        listener.DisplayInterstitialAd(firstsection);

                        // Example: body "P1P2P3P4" with pos just after P3 gives "P1P2P3" + ad +
                        // "P4".
                        body = body.substring(0, pos) + listener.GetAdHTML(firstsection) + body.substring(pos);
                    }
                    html += body;
                    Calendar cal = Calendar.getInstance();
                    String year = new SimpleDateFormat("yyyy", Locale.US).format(cal.getTime());
                    html += "<p class=\"copyright\">&copy; " + year + " Sample Press.  All Rights Reserved.  This material may not be published, broadcast, rewritten or redistributed.</p>\n";
                    html += "</div>";

                    html += "</div>";

                    // boxes is required; each box becomes a card with its title and raw HTML
                    // content.
                    JSONArray boxes = info.getJSONArray("boxes");
                    if (boxes.length() > 0) {
                        html += "<div class=\"cardsection\">";
                        html += "<div class=\"cardheader\"><h1>More Info</h1></div>";
                        for (int x = 0; x < boxes.length(); x++) {
                            JSONObject box = boxes.getJSONObject(x);

                            html += "<div class=\"card\">";
                            html += "<div class=\"cardtitle\"><h3>" + box.getString("title") + "</h3></div>";
                            html += "<div class=\"cardbody\">";
                            html += box.getString("content");
                            html += "</div>";
                            html += "</div>";
                        }
                        html += "</div>";
                    }

                    // Non-image children are counted first so the Related header appears only when
                    // a card will follow. Children [image, story] give numchildren 1.
                    JSONArray children = info.getJSONArray("children");
                    if (children.length() > 0) {
                        int numchildren = 0;
                        for (int x = 0; x < children.length(); x++) {
                            JSONObject child = children.getJSONObject(x);
                            if (child.getString("type").equals("image"))
                                continue;
                            numchildren++;
                        }

                        if (numchildren > 0) {
                            html += "<div class=\"cardsection\">";
                            html += "<div class=\"cardheader\"><h1>Related</h1></div>";

                            for (int x = 0; x < children.length(); x++) {
                                JSONObject child = children.getJSONObject(x);
                                if (child.getString("type").equals("image"))
                                    continue;
                                // A stored copy of the child is preferred; otherwise the summary
                                // embedded in the parent JSON is used. A stored copy that fails to
                                // parse is skipped.
                                RealmResults<DBCMSAsset> childasset = realm.where(DBCMSAsset.class).equalTo("id", child.getString("id")).findAll();
                                if (childasset.size() > 0) {
                                    try {
                                        html += listener.GetCardAssetHTML(new JSONObject(childasset.get(0).getInfo()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    html += listener.GetCardAssetHTML(child);
                                }
                            }
                            html += "</div>";
                        }
                    }

                    // Each named object in "extra" becomes a card inside a div whose id is
                    // asset_inject_ followed by that name.
                    if (info.has("extra")) {
                        JSONObject extras = info.getJSONObject("extra");
                        JSONArray names = extras.names();
                        for (int x = 0; x < names.length(); x++) {
                            JSONObject child = extras.getJSONObject(names.getString(x));
                            html += "<div id=\"asset_inject_" + names.getString(x) + "\" class=\"inject-extra-asset\">";
                            html += listener.GetCardAssetHTML(child);
                            html += "</div>";
                        }
                    }

                    html += listener.GetCloseAssetHTML();
                    // HTML is loaded with a null base URL, so relative links in it do not resolve
                    // against any site.
                    wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            } catch (JSONException e) {
                // Cleared so the next change notification retries the render instead of being
                // skipped.
                lastupdated = 0;
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the collection's card list from the parent title and the stored children. It does
     * nothing while the parent isn't stored, and with no children stored yet it shows a loader
     * card.
     */
    private void UpdateCollectionAssetView() {
        int size = currasset.size();
        try {
            if (size > 0) {
                DBCMSAsset parentasset = currasset.get(0);
                // Recording the parent's version here lets UpdateAssetView skip change
                // notifications for the same parent version.
                lastupdated = parentasset.getLastupdated();
                JSONObject info = new JSONObject(parentasset.getInfo());
                String html = listener.GetInitCardHTML();
                html += "<div class=\"cardheader\"><h1>" + info.getString("title") + "</h1></div>";

                if (collectionassets.size() == 0) {
                    html += listener.GetLoaderCardHTML("");
                }
                else {
                    // Only update if changed: the stamp takes in every child's lastupdated
                    int stamp = collectionassets.size();
                    // Example with two children stamped 5 and 7: 2, then 2*31+5=67, then
                    // 67*31+7=2084. Overflow wraps in int arithmetic, so the result stays
                    // deterministic.
                    for (int x = 0; x < collectionassets.size(); x++) stamp = stamp * 31 + collectionassets.get(x).getLastupdated();
                    if (collectionstamp == stamp) return;
                    collectionstamp = stamp;

                    JSONObject asset;
                    // Makes sure the Related header is written once, just before the first sibling
                    // card.
                    boolean subtypesplit = false;
                    for (int x = 0; x < collectionassets.size(); x++) {
                        // Insert an ad after the third card
                        if (x == 3) {
                            try {
                                JSONObject mainasset = new JSONObject(currasset.get(0).getInfo());
                                JSONArray sections = mainasset.getJSONArray("sections");
                                String section = "";
                                if (sections.length() > 0)
                                    section = sections.getString(0);
                                html += listener.GetAdHTML(section);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            asset = new JSONObject(collectionassets.get(x).getInfo());
                            // optString returns an empty string for a missing key. Non-sibling
                            // items get a badge numbered by position, counting siblings before
                            // them: the third item shows 3.
                            if (asset.optString("subtype") != null && asset.optString("subtype").equals("sibling")) {
                                if (!subtypesplit) {
                                    html += "<div class=\"cardheader\" style=\"margin-top: 1.5em;\"><h1>Related</h1></div>";
                                    subtypesplit = true;
                                }
                            }
                            else
                                asset.put("title", "<span class=\"badge\">" + (x + 1) + "</span>" + asset.get("title"));
                            // A child whose stored JSON fails to parse is skipped, and the rest
                            // still render.
                            html += listener.GetCardAssetHTML(asset);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                html += listener.GetCloseCardHTML();
                wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context argument is ignored; the view is reported only when a listener is attached.
     */
    public void TrackPageView(Context context) {
        if (listener != null)
            listener.TrackAssetView(assetid);
    }

    /**
     * Never consumes a back press, so the host handles it.
     */
    public boolean HandleBackPressed(Context context) {
        return false;
    }

    /**
     * Methods exposed to page script under the name "Android". Script calls arrive on a WebView
     * background thread, so each one posts its work to the UI thread before touching the listener.
     */
    public class WebAppInterface {
        /**
         * The context argument is not kept.
         */
        WebAppInterface(Context context) {
        }

        @JavascriptInterface
        public void ToggleSaveForLater() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    listener.ToggleSaveAssetForLater(assetid);
                }
            });
        }

        @JavascriptInterface
        public void ViewCMSAsset(final String id) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    listener.ViewCMSAsset(id);
                }
            });
        }

        @JavascriptInterface
        public void ViewYouTubeVideo(final String id, final String videoid) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    listener.ViewCMSYouTubeAsset(id, videoid);
                }
            });
        }

        @JavascriptInterface
        public void AddToCalendar(final String id, final String asset) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The asset arrives from script as JSON text; if parsing fails, the error
                        // is only logged and no calendar entry is made.
                        listener.AddToCalendar(id, new JSONObject(asset));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Decides which navigations the WebView handles itself and which go to other apps.
     */
    public class MainWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean consumed = false;

            MainActivity act = (MainActivity)getActivity();
            if (act != null)
                act.TrackEvent("URL", "Follow", url, -1);
            try {
                // tel: links open the dialer with the number filled in; they do not place the
                // call.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                }
                else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    // Strips the 7-character "mailto:" prefix and any query: "mailto:x?subject=Hi"
                    // gives recipient "x". Subject and body come from the query parameters.
                    String email = url.substring(7);
                    if (email.contains("?"))
                        email = email.substring(0, email.indexOf("?"));
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});

                    Map<String, List<String>> params = MainActivity.getUrlParameters(url);
                    if (params.containsKey("subject"))
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, params.get("subject").get(0));
                    if (params.containsKey("body"))
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, params.get("body").get(0));

                    startActivity(intent);
                }
                else {
                    // Returning false lets the WebView load the link asset's own permalink in
                    // place.
                    if (url.equals(rooturl))
                        return consumed;

                    Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(searchAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after every handled case, including ones that threw.
            consumed = true;

            return consumed;
        }
    }

    /**
     * Handles geolocation prompts and moves full-screen custom views, such as page video, into the
     * separate full-screen layout.
     */
    public class MainWebChromeClient extends WebChromeClient
    {
        /**
         * Keep the shown view and its callback between onShowCustomView and onHideCustomView.
         */
        CustomViewCallback tempviewcallback = null;
        View tempview = null;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The host decides on location access for the requesting origin.
            MainActivity.AskGeolocationPermission(getActivity(), origin, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // Without the full-screen layout the request is ignored, and the view and callback are
            // not kept.
            if (fullscreenlayout != null) {
                tempviewcallback = callback;
                fullscreenlayout.addView(view);
                tempview = view;
                listener.StartFullscreen();
                wv.setVisibility(View.GONE);
                fullscreenlayout.setVisibility(View.VISIBLE);
                fullscreenlayout.bringToFront();
            }
        }

        @Override
        public void onHideCustomView()
        {
            // Undoes onShowCustomView: the view is removed, the WebView is notified through the
            // callback, full screen ends and the web view becomes visible again.
            if (tempview != null && fullscreenlayout != null) {
                tempview.setVisibility(View.GONE);
                fullscreenlayout.removeView(tempview);
                tempview = null;
                fullscreenlayout.setVisibility(View.GONE);
                tempviewcallback.onCustomViewHidden();
                listener.EndFullscreen();
                wv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The contract the host activity must meet: tracking, spinner, navigation, share, saved items,
     * ads, HTML building blocks and full-screen mode.
     */
    public interface MainActivityAssetFragmentListener {
        void TrackAssetView(String assetid);
        void ShowNetworkSpinner();
        void HideNetworkSpinner();

        int GetMaxWidth();

        void ViewCMSAsset(String assetid);
        void ViewCMSYouTubeAsset(String id, String videoid);

        String GetDeviceID();

        void AddToCalendar(String id, JSONObject event);

        void SetShareIntent(Intent intent);
        boolean SavedForLater(String assetid);
        void ToggleSaveAssetForLater(String assetid);

        void DisplayInterstitialAd(String section);
        String GetAdHTML(String section);

        String GetInitCardHTML();
        String GetCloseCardHTML();
        /**
         * The text argument goes into the loader card; this class always passes an empty string.
         */
        String GetLoaderCardHTML(String text);
        String GetCardAssetHTML(JSONObject asset);
        String GetInitAssetHTML();
        String GetCloseAssetHTML();

        boolean IsSponsored(JSONObject asset);

        void StartFullscreen();
        void EndFullscreen();
    }
}

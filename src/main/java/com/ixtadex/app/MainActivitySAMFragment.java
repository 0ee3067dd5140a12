/*
 * Shows a login page in a WebView whose script can call PassSAMCheck through a bridge named
 * "Android". That call is posted to the UI thread and accepted only when the WebView's current
 * page is https on the host of the login URL's redirect target. The host activity is then told
 * first that the check passed and then to close the login. The activity must implement the
 * listener, which onAttach enforces. Links followed in the page are tracked, and tel: and mailto:
 * links are turned into intents.
 */
package com.ixtadex.app;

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

import com.google.android.gms.analytics.HitBuilders;

import java.util.List;
import java.util.Map;

public class MainActivitySAMFragment extends Fragment
{
	/**
	 * The success redirect target is URL-encoded in the onSuccessRedirectURL query parameter,
	 * which isLoginRedirectPage decodes to find the expected host.
	 */
	private static final String SAM_LOGIN_URL = "https://account.newsportal.example/login/?onSuccessRedirectURL=https%3A%2F%2Fnewsportal.example%2Fapp%2Fgannett_sam%2Fandroid_app_login.html";

	private WebView wv;

	/**
	 * Set in onAttach and used from the bridge callback to report a passed login.
	 */
	private MainActivitySAMFragmentListener listener;

	public interface MainActivitySAMFragmentListener
	{
		public void SetSAMPassed();
		public void CloseSAMLogin();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// A host that does not implement the listener fails right here, with a message naming
			// that host.
			listener = (MainActivitySAMFragmentListener)context;
		}
		catch(ClassCastException e)
		{
			throw(new ClassCastException(context.toString() + " must implement MainActivitySAMFragment.MainActivitySAMFragmentListener"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_main, container, false);

		wv = (WebView)v.findViewById(R.id.web);
		if(wv != null)
		{
			WebSettings wvs = wv.getSettings();
			wvs.setDefaultTextEncodingName("utf-8");
			wvs.setJavaScriptEnabled(true);
			wvs.setGeolocationEnabled(true);
			wvs.setDomStorageEnabled(true);
			wvs.setDatabaseEnabled(true);
			wvs.setAllowFileAccess(true);
			// WebView database files are kept in the app's private "webview_database" directory.
			String path = getActivity().getApplicationContext().getDir("webview_database" , Context.MODE_PRIVATE).getPath();
			wvs.setDatabasePath(path);
			wvs.setUseWideViewPort(true);

			wv.setWebChromeClient(new MainWebChromeClient());
			wv.setWebViewClient(new MainWebViewClient());
			// Page script sees this object as "Android"; only methods marked @JavascriptInterface
			// can be called from it.
			wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

			// setAcceptThirdPartyCookies exists only from Lollipop on, so older versions skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				CookieManager cm = CookieManager.getInstance();
				cm.setAcceptThirdPartyCookies(wv, true);
			}

			wv.loadUrl(SAM_LOGIN_URL);
		}

		return(v);
	}

	/**
	 * Returns false for null, and otherwise true only when the page is https (case-insensitive) on
	 * the redirect target's host. The path is not compared, so https on that host at any path
	 * passes, while http on the same host fails.
	 */
	private boolean isLoginRedirectPage(String url)
	{
		if(url == null)
			return(false);

		Uri redirect = Uri.parse(Uri.parse(SAM_LOGIN_URL).getQueryParameter("onSuccessRedirectURL"));
		Uri page = Uri.parse(url);
		return("https".equalsIgnoreCase(page.getScheme()) && (redirect.getHost() != null) && redirect.getHost().equalsIgnoreCase(page.getHost()));
	}

	public class WebAppInterface
	{
		WebAppInterface(Context context)
		{
		}

		@JavascriptInterface
		public void PassSAMCheck()
		{
			// Bridge methods are called off the UI thread, and WebView.getUrl and the listener
			// calls must run on it.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A missing WebView or a page outside the redirect host makes the call do
					// nothing.
					if((wv == null) || !isLoginRedirectPage(wv.getUrl()))
						return;

					// The pass is recorded before the login is closed.
					listener.SetSAMPassed();

					listener.CloseSAMLogin();
				}
			});
		}
	}

	private class MainWebChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// Geolocation prompts from the page go to MainActivity, together with the callback
			// that grants or denies access.
			MainActivity.AskGeolocationPermission(getActivity(), origin, callback);
		}
	}

	private class MainWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean ret = false;

			// Every followed URL is tracked before it is classified; getActivity is null once the
			// fragment is detached, and then tracking is skipped.
			MainActivity act = (MainActivity)getActivity();
			if(act != null)
				act.TrackEvent("URL", "Follow", url, -1);

			try
			{
				if(url.startsWith("tel:"))
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				else if(url.startsWith("mailto:"))
				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");

					// substring(7) drops "mailto:", and any query is cut off, so
					// "mailto:a@b?subject=Hi" gives "a@b".
					String email = url.substring(7);
					if(email.contains("?"))
						email = email.substring(0, email.indexOf("?"));
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

					// Only the first value of subject and body is used.
					Map<String, List<String>> params = MainActivity.getUrlParameters(url);
					if(params.containsKey("subject"))
						intent.putExtra(Intent.EXTRA_SUBJECT, params.get("subject").get(0));
					if(params.containsKey("body"))
						intent.putExtra(Intent.EXTRA_TEXT, params.get("body").get(0));

					startActivity(intent);
				}
				else
					return(ret);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// tel: and mailto: links are handled here even if starting the activity failed
			return(true);
		}
	}

	/**
	 * Works like the settings screen's TrackPageView, except that dimension 7 is "SAM" and the
	 * screen name is "SAM login".
	 */
	@SuppressWarnings({ "deprecation" })
	public void TrackPageView(Context context)
	{
		HitBuilders.ScreenViewBuilder svb = new HitBuilders.ScreenViewBuilder();
		svb.setCustomDimension(1, "native app");
		svb.setCustomDimension(2, "newsportal.example");
		svb.setCustomDimension(3, "com.ixtadex.app");
		svb.setCustomDimension(4, "other");
		svb.setCustomDimension(6, "newsapp");
		svb.setCustomDimension(7, "SAM");
		svb.setCustomDimension(21, "Tucson");
		svb.setCustomDimension(51, "Tucson");
		svb.setCustomDimension(52, "1");

		((AppController)context.getApplicationContext()).GetTracker().setScreenName("SAM login");
		((AppController)context.getApplicationContext()).GetTracker().send(svb.build());
	}
}

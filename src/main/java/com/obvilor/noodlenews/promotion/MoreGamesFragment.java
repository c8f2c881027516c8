/*
 * Shows a dialog that loads a "more games" web page and hands every link the page follows to
 * another app. Platform and bundle id arrive through setArguments, are written out in
 * onSaveInstanceState, and are read back in onCreateView when the fragment is recreated.
 * onCreateView fills the support-id and version labels, builds the request URL and starts the
 * load, while the inner WebViewClient toggles the progress bar and shows a toast on failure.
 * onDestroy tears down the WebView and notifies the news client.
 */
package com.obvilor.noodlenews.promotion;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import timber.log.Timber;

public class MoreGamesFragment extends DialogFragment
{
	public final static String TAG = "[NN]MoreGamesFragment";

	private WebView _webView = null;
	private ProgressBar _progressBar = null;

	/**
	 * Because the constructor is private, only code inside MoreGamesFragment can make an instance;
	 * the single instance is what onDestroy passes to NoodleNewsClient.internal.
	 */
	public static class InternalKey
	{
		private InternalKey()
		{ }
	}
	protected static InternalKey key = new InternalKey();
	private String uri;
	private String platform;
	private String bundleId;

	/**
	 * Missing keys leave the fields null, and those values are later appended to the query as they
	 * are.
	 */
	protected void parseBundle(Bundle bundle)
	{
		uri = bundle.getString("more_games_url");
		platform = bundle.getString("platform");
		bundleId = bundle.getString("bundle_id");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("more_games_url", uri);
		outState.putString("platform", platform);
		outState.putString("bundle_id", bundleId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Parsing here fills the fields as soon as arguments are set, before onCreateView needs them.
	 */
	public void setArguments(Bundle bundle)
	{
		parseBundle(bundle);
		super.setArguments(bundle);
	}

	/**
	 * Falls back to an empty string if the package lookup fails; versionName can itself be null,
	 * which is what the check in onCreateView guards.
	 */
	private String getAppVersion(Context inContext)
	{
		String versionName = "";
		try
		{
			PackageInfo info = inContext.getPackageManager().getPackageInfo(inContext.getPackageName(), 0);
			versionName = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Gives -1 when the lookup fails, so the label would read, for example, "1.4(-1)".
	 */
	private int getAppVersionCode(Context inContext)
	{
		int versionCode = -1;
		try
		{
			PackageInfo info = inContext.getPackageManager().getPackageInfo(inContext.getPackageName(), 0);
			versionCode = info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// On recreation the saved values replace whatever the arguments held.
		if (savedInstanceState != null)
		{
			parseBundle(savedInstanceState);
		}

		View dialogView = inflater.inflate(R.layout.news_more_games, null);
		
		_webView = dialogView.findViewById(R.id.web_view);
		_webView.setWebViewClient(new MoreGamesWebViewClient());
		_webView.getSettings().setJavaScriptEnabled(true);

		_progressBar = dialogView.findViewById(R.id.progress_bar);
		_progressBar.setVisibility(View.VISIBLE);

		ImageButton closeButton = dialogView.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				getDialog().dismiss();
			}
		});

		//  Add support ID.
		TextView supportId = dialogView.findViewById(R.id.more_games_support_id);
		String supportIdentifier = NoodleNewsClient.getSupportIdentifier();
		if(supportIdentifier != null && !supportIdentifier.isEmpty())
		{
			supportId.setText(supportIdentifier);
		}
		else
		{
			supportId.setVisibility(View.GONE);
		}
		TextView appVersion = dialogView.findViewById(R.id.more_games_app_version);

		String version = getAppVersion(getActivity());
		int code = getAppVersionCode(getActivity());
		if(version != null)
		{
			// Shows name and code together, e.g. version "2.3" with code 41 gives "2.3(41)".
			appVersion.setText(version + "(" + code + ")");
		}
		else
		{
			appVersion.setVisibility(View.GONE);
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https")
			 .encodedAuthority("news.publisher.example")
			 .appendEncodedPath("more_games/")
			 .appendQueryParameter("bundle_id", bundleId)
			 .appendQueryParameter("platform", platform)
			 .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION)
			 .appendQueryParameter("amzn", String.valueOf(1));
		String url = builder.build().toString();

		Timber.d("MORE GAMES WEBVIEW LOADING - " + url);
		_webView.loadUrl(url);

		return dialogView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NoodleNewsDialog);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (_webView != null)
		{
			_webView.clearCache(true);
			_webView.destroyDrawingCache();
			_webView.destroy();
			_webView = null;
		}

		// internal(key) can return null, in which case no dismissal is reported.
		NoodleNewsClient.NoodleNewsClientInternal newsClient = NoodleNewsClient.internal(key);
		if (newsClient != null)
		{
			newsClient.moreGamesDismissed();
		}
	}

	private class MoreGamesWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops the WebView from loading the URL itself, so every link opens in
			// an external activity. Only when both launch attempts throw does it return false, and
			// the page then navigates in place.
			boolean trapped = true;
			try
			{
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			catch (Exception e)
			{
				try
				{
					// If the original link cannot be opened, store links fall back to the
					// publisher's store page and all other links fall back to the publisher's
					// games site.
					if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps/"))
					{
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Publisher")));
					}
					else
					{
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/games/")));
					}
				}
				catch (Exception e2)
				{
					trapped = false;
				}
			}
			return trapped;
		}

		/**
		 * Newer platforms call this overload, so it delegates to the string version to keep both
		 * paths identical.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			_progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			_progressBar.setVisibility(View.VISIBLE);
			// Keeps the bar drawn above the web view while each page loads.
			_progressBar.bringToFront();
			super.onPageStarted(view, url, favicon);
		}

		public void loadingFailed()
		{
			Toast.makeText(getActivity(), "Other games cannot currently be viewed.  Please try again later.", Toast.LENGTH_SHORT).show();
		}

		/**
		 * The older callback has no frame information, so any reported error shows the toast.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			loadingFailed();
		}

		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Only the page itself failing means the games cannot be viewed.
			if (request.isForMainFrame())
			{
				loadingFailed();
			}
		}
	}
}

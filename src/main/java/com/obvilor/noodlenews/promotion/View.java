package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

/**
 * Dialog that shows one creative full-screen, found from the campaign and creative ids passed in
 * as arguments.
 */
public class View extends DialogFragment
{
	/**
	 * The client shows the dialog under this tag, and tests find it by the same tag.
	 */
	public final static String TAG = "[NN]View";

	public static class InternalKey
	{
		private InternalKey()
		{ }
	}
	/**
	 * Handed to NoodleNewsClient.internal(); InternalKey's constructor is private, so instances
	 * come only from inside this class.
	 */
	protected static InternalKey key = new InternalKey();
	private Creative creative;
	private boolean completed = false;

	public Creative getCreative()
	{
		return creative;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NoodleNewsDialog);
		Bundle arguments = getArguments();
		// Resolved from the arguments, which survive fragment recreation, rather than passed in as
		// an object.
		creative = NoodleNewsClient.internal(key).getCampaignById(arguments.getInt("campaign_id")).getCreative(arguments.getInt("creative_id"));
	}

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		android.view.View dialogView = inflater.inflate(R.layout.news_creative, null);

		WebView webView = dialogView.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A video plays from its file in the video cache.
		webView.loadUrl(creative.getType() == Creative.Type.VIDEO ? Uri.fromFile(creative.getFile()).toString() : creative.getUrl());

		dialogView.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
		dialogView.findViewById(R.id.creative_action).setOnClickListener(view -> {
			// Set before dismiss so that onDestroy reports a completed view.
			completed = true;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(creative.getLink())));
			dismiss();
		});
		return dialogView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Reports once per dialog. Close, back or any other dismissal counts as aborted.
		if (completed)
		{
			NoodleNewsClient.internal(key).viewCompleted(this);
		}
		else
		{
			NoodleNewsClient.internal(key).viewAborted(this);
		}
	}
}

package com.obvilor.noodlenews.promotion;

import com.obvilor.noodlenews.NoodleNewsClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import timber.log.Timber;

/**
 * One creative of a campaign; a VIDEO creative is retrieved once its file is in the video cache.
 */
public class Creative
{
	public enum Type
	{
		INTERSTITIAL, VIDEO, NATIVE
	}

	public static class InternalKey
	{
		private InternalKey()
		{ }
	}
	/**
	 * Handed to NoodleNewsClient.internal() to find the video cache.
	 */
	protected static InternalKey key = new InternalKey();

	private int campaignId;
	private JSONObject json;
	private int id;
	private Type type;
	private boolean torlop;
	private String url;
	private String link;

	public Creative(int campaignId, JSONObject json) throws JSONException
	{
		this.campaignId = campaignId;
		this.json = json;
		id = json.getInt("id");
		// Locale.US makes e.g. "video" map to VIDEO whatever the device locale is.
		type = Type.valueOf(json.getString("type").toUpperCase(Locale.US));
		// Absent torlop reads as false; an absent url or link reads as "".
		torlop = json.optBoolean("torlop");
		url = json.optString("url");
		link = json.optString("link");
	}

	public int getCampaignId()
	{
		return campaignId;
	}

	public int getId()
	{
		return id;
	}

	public Type getType()
	{
		return type;
	}

	public boolean isTorlop()
	{
		return torlop;
	}

	public String getUrl()
	{
		return url;
	}

	public String getLink()
	{
		return link;
	}

	public File getFile()
	{
		// Named by the creative id alone, e.g. creative 31 is cached as file "31".
		return new File(NoodleNewsClient.internal(key).getVideoCacheDirectoryPath(), String.valueOf(id));
	}

	public boolean isRetrieved()
	{
		// Non-video creatives count as retrieved at once.
		return type != Type.VIDEO || getFile().exists();
	}

	/**
	 * Downloads a missing video file off the main thread; it appears in the cache only when whole.
	 */
	public void retrieve()
	{
		final File file = getFile();
		if (file.exists())
		{
			return;
		}
		new Thread(() -> {
			// Writes to ".part" and renames only after a full copy, so isRetrieved never sees a
			// partial video.
			File part = new File(file.getPath() + ".part");
			try (InputStream in = new URL(url).openStream())
			{
				Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
				part.renameTo(file);
				Timber.d("Retrieved video creative " + id);
			}
			catch (Exception e)
			{
				Timber.e(e, "Could not retrieve video creative " + id);
			}
		}).start();
	}

	@Override
	public String toString()
	{
		// getNativeCreative hands out this JSON as the native creative.
		return json.toString();
	}
}

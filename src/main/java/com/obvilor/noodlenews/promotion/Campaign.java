/*
 * Builds a campaign from one element of the session reply's campaigns array, creating each
 * creative with this campaign's id, and tells whether the current time falls inside its push
 * window.
 */
package com.obvilor.noodlenews.promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign of the session: its creatives and, optionally, a local push message shown inside a
 * window of epoch seconds.
 */
public class Campaign
{
	private int id;
	private String pushMessage;
	private long pushStart;
	private long pushEnd;
	private List<Creative> creatives = new ArrayList<Creative>();

	public Campaign(JSONObject json) throws JSONException
	{
		id = json.getInt("id");
		pushMessage = json.optString("push_message", null);
		// A missing bound leaves that side open: start becomes 0 and end becomes Long.MAX_VALUE.
		pushStart = json.optLong("push_start", 0);
		pushEnd = json.optLong("push_end", Long.MAX_VALUE);
		JSONArray list = json.getJSONArray("creatives");
		for (int i = 0; i < list.length(); i++)
		{
			creatives.add(new Creative(id, list.getJSONObject(i)));
		}
	}

	public int getId()
	{
		return id;
	}

	public String getPushMessage()
	{
		return pushMessage;
	}

	public boolean isInPushWindow()
	{
		// Compares epoch seconds with inclusive bounds; for example, start 100 and end 200 match
		// at 100 through 200 but not at 201.
		long now = System.currentTimeMillis() / 1000;
		return now >= pushStart && now <= pushEnd;
	}

	public List<Creative> getCreatives()
	{
		return creatives;
	}

	/**
	 * The first creative with the id, or null.
	 */
	public Creative getCreative(int creativeId)
	{
		for (Creative creative : creatives)
		{
			if (creative.getId() == creativeId)
			{
				return creative;
			}
		}
		return null;
	}
}

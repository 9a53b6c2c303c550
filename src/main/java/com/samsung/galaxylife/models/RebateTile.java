package com.samsung.galaxylife.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wraps a JSON array of rebate tiles and pulls logo URLs from it on demand.
 */
public class RebateTile {

	private List<String> mRebateTiles = new ArrayList<>();
	private JSONArray mData;

	public RebateTile(JSONArray data) {
		this.mData = data;
	}

	/**
	 * Only the first six entries are read; a missing entry or "logo_url" key is logged and
	 * skipped. Each call refills the same list from the JSON data.
	 */
	public List<String> getmRebateTiles() {
		mRebateTiles.clear();
		for (int i = 0; i < 6; ++i) {
			try {
				mRebateTiles.add(mData.getJSONObject(i).getString("logo_url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mRebateTiles;
	}
}

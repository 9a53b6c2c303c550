/*
 * Holds the rebate settings returned by the server: an id, a country and three addresses, for the
 * vendor page, the terms and the tiles. fromJsonObject uses getString for all five keys, so a
 * missing key throws JSONException and no partly filled object is made.
 */
package com.samsung.galaxylife.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RebateAuth {
	private String mRebateId;
	private String mRebateCountry;
	private String mRebateUrl;
	private String mRebateTncUrl;
	private String mRebateTilesUrl;

	public RebateAuth(String rebateId, String rebateCountry, String rebateUrl, String rebateTncUrl, String rebateTilesUrl) {
		mRebateId = rebateId;
		mRebateCountry = rebateCountry;
		mRebateUrl = rebateUrl;
		mRebateTncUrl = rebateTncUrl;
		mRebateTilesUrl = rebateTilesUrl;
	}

	public String getRebateId() {
		return mRebateId;
	}

	public String getRebateCountry() {
		return mRebateCountry;
	}

	public String getRebateUrl() {
		return mRebateUrl;
	}

	public String getRebateTncUrl() {
		return mRebateTncUrl;
	}

	public String getRebateTilesUrl() {
		return mRebateTilesUrl;
	}

	/**
	 * The wire keys differ from the field names; for example "rebates_vendor_url" fills the rebate
	 * URL.
	 */
	public static RebateAuth fromJsonObject(JSONObject jsonObject) throws JSONException {
		return new RebateAuth(
				jsonObject.getString("rebates_id"),
				jsonObject.getString("rebates_country"),
				jsonObject.getString("rebates_vendor_url"),
				jsonObject.getString("rebates_tnc_url"),
				jsonObject.getString("rebates_tiles_url")
		);
	}
}

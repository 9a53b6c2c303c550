/*
 * Holds the result of redeeming an offer: a code, its time-to-live, whether it is shown as a
 * barcode, URL parameters, a status string and an rid. The status is kept as raw text and becomes
 * a RedeemStatus only when getRedemptionStatus is called.
 */
package com.samsung.galaxylife.models;

import com.samsung.galaxylife.enums.RedeemStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class Redemption {
	private long mId;
	private String mCode;
	private long mTtl;
	private boolean mIsBarCode;
	private String mUrlParams;
	private String mStatus;
	private String mRid;

	public Redemption(long id, String code, long ttl, boolean isBarCode, String urlParams, String status, String rid) {
		this.mId = id;
		this.mCode = code;
		this.mTtl = ttl;
		this.mIsBarCode = isBarCode;
		this.mUrlParams = urlParams;
		this.mStatus = status;
		this.mRid = rid;
	}

	public long getTtl() {
		return mTtl;
	}

	public long getId() {
		return mId;
	}

	public String getCode() {
		return mCode;
	}

	public boolean isBarCode() {
		return mIsBarCode;
	}

	public String getUrlParams() {
		return mUrlParams;
	}

	public String getStatus() {
		return mStatus;
	}

	public RedeemStatus getRedemptionStatus() {
		return RedeemStatus.fromString(mStatus);
	}

	public String getRid() {
		return mRid;
	}

	/**
	 * Only "status" is required and throws JSONException when absent. The other keys use opt
	 * readers, so a missing id or ttl becomes 0, a missing flag becomes false and a missing string
	 * becomes empty.
	 */
	public static Redemption fromJSONObject(JSONObject jsonObject) throws JSONException {
		return new Redemption(
				jsonObject.optLong("id"),
				jsonObject.optString("code"),
				jsonObject.optLong("ttl"),
				jsonObject.optBoolean("isbarcode"),
				jsonObject.optString("urlparams"),
				jsonObject.getString("status"),
				jsonObject.optString("rid")
		);
	}

	@Override
	public String toString() {
		String str = "{\n"
				+ "code: " + mCode + "\n"
				+ "ttl: " + mTtl + "\n"
				+ "isbarcode: " + mIsBarCode + "\n"
				+ "urlparams: " + mUrlParams + "\n"
				+ "status: " + mStatus + "\n"
				+ "rid: " + mRid + "\n"
				+ "}";
		return str;
	}
}

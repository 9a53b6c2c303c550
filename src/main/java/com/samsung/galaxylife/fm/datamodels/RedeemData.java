/*
 * Holds one set of response values (errorcode, errortext, gentime, status, code, the isbarcode
 * flag, url_params, ttl and rid) as package-private fields with getters and setters, and lets them
 * travel between Android components as a Parcel. writeToParcel flattens the fields in a fixed
 * order. CREATOR rebuilds an object by handing the Parcel to the protected constructor, which must
 * read them back in that same order.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class RedeemData implements Parcelable {
	private static final long serialVersionUID = 19L;

	public RedeemData() {

	}

	int errorcode;

	/**
	 * Reads an int, a string, a long, two strings, a byte, a string, a long and a string,
	 * mirroring writeToParcel. A Parcel carries no field names, so any mismatch silently shifts
	 * values into the wrong fields.
	 */
	protected RedeemData(Parcel in) {
		errorcode = in.readInt();
		errortext = in.readString();
		gentime = in.readLong();
		status = in.readString();
		code = in.readString();
		// Any nonzero byte counts as true; writeToParcel only ever writes 1 or 0.
		isbarcode = in.readByte() != 0;
		url_params = in.readString();
		ttl = in.readLong();
		rid = in.readString();
	}

	public static final Creator<RedeemData> CREATOR = new Creator<RedeemData>() {
        @Override
        public RedeemData createFromParcel(Parcel in) {
            return new RedeemData(in);
        }

        @Override
        public RedeemData[] newArray(int size) {
            return new RedeemData[size];
        }
    };

	public String getErrortext() {
		return errortext;
	}

	public void setErrortext(String errortext) {
		this.errortext = errortext;
	}

	String errortext;
	String rid;

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}

	public long getGentime() {
		return gentime;
	}

	public void setGentime(long gentime) {
		this.gentime = gentime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isIsbarcode() {
		return isbarcode;
	}

	public void setIsbarcode(boolean isbarcode) {
		this.isbarcode = isbarcode;
	}

	public String getUrl_params() {
		return url_params;
	}

	public void setUrl_params(String url_params) {
		this.url_params = url_params;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	long gentime;
	String status;
	String code;
	boolean isbarcode;
	String url_params;
	long ttl;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(errorcode);
		dest.writeString(errortext);
		dest.writeLong(gentime);
		dest.writeString(status);
		dest.writeString(code);
		dest.writeByte((byte) (isbarcode ? 1 : 0));
		dest.writeString(url_params);
		dest.writeLong(ttl);
		dest.writeString(rid);
	}
}

/*
 * Maps redemption status strings to constants; fromString compares each constant's lowercase type
 * string exactly and returns INVALID when nothing matches.
 */
package com.samsung.galaxylife.enums;

public enum RedeemStatus {

    NEW("new"),
    AVAILABLE("available"),
    REDEEMED("redeemed"),
    OVERLIMIT("overlimit"),
    REFETCHED("refetched"),
    EXPIRED("expired"),
    EXHAUSTED("exhausted"),
    INVALID("invalid");

    private String mType;

    RedeemStatus(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * The scan over values() is case-sensitive, so null, unknown or differently cased input such
     * as "Redeemed" yields INVALID.
     */
    public static RedeemStatus fromString(String type) {
        for (RedeemStatus status : RedeemStatus.values()) {
            if (status.getType().equals(type)) {
                return status;
            }
        }
        return INVALID;
    }
}

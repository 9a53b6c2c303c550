/*
 * Maps status strings, including the "ok" result, to one set of constants; fromString matches each
 * constant's type string exactly.
 */
package com.samsung.galaxylife.enums;

public enum RedemptionStatusType {
    AVAILABLE("available"),
    REFETCHED("refetched"),
    NEW("new"),
    REDEEMED("redeemed"),
    OK("ok"),
    OVERLIMIT("overlimit"),
    EXPIRED("expired"),
    INVALID("invalid");

    private String mType;

    RedemptionStatusType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * The scan is linear and case-sensitive; null, unrecognised strings and "exhausted", which has
     * no constant in this enum, all return INVALID.
     */
    public static RedemptionStatusType fromString(String type) {
        for (RedemptionStatusType status : RedemptionStatusType.values()) {
            if (status.getType().equals(type)) {
                return status;
            }
        }
        return INVALID;
    }
}

/*
 * Maps verification result strings to constants; fromString returns the constant whose type string
 * equals the input exactly.
 */
package com.samsung.galaxylife.enums;

public enum RedeemedStatus {

    OK("ok"),
    ALREADY_VERIFIED("already_verified"),
    TIMED_OUT("timed_out"),
    NOT_FOUND("not_found");

    private String mType;

    RedeemedStatus(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * Unknown, differently cased or null input falls back to NOT_FOUND, so a real "not_found" and
     * a garbage string give the same result.
     */
    public static RedeemedStatus fromString(String type) {
        for (RedeemedStatus status : RedeemedStatus.values()) {
            if (status.getType().equals(type)) {
                return status;
            }
        }
        return NOT_FOUND;
    }
}

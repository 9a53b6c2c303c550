// Stand-in for the Appboy SDK's user gender.
package com.appboy.enums;

public enum Gender {
    MALE,
    FEMALE
}

package com.samsung.galaxylife.fm.customviews;

/**
 * Handler of the home screen's first-run tutorial overlay. The home screen only declares fields
 * of this type; nothing in the app calls a member of it.
 */
public class AnimateTutorial {
}

// Stand-in for the YouTube Player API's base activity. The stand-in player keeps no state that
// follows the activity's lifecycle, so this is a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}

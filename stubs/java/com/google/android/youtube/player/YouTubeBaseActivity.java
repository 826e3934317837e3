// Stand-in for the YouTube Android Player API's YouTubeBaseActivity, which can't be had here
// (not served by any registry). The stand-in player plays nothing, so the base activity adds
// nothing to Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}

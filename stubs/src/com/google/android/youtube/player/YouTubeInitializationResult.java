// Stand-in for the YouTube player library's result codes (the library is not served here).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}

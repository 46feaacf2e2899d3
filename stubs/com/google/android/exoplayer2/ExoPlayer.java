// Stand-in for ExoPlayer 2.17: ExoPlayer, the player type the plug-in is given.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
}

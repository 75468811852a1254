package wseemann.media;

import android.media.MediaPlayer;

/**
 * Stand-in for FFmpegMediaPlayer, whose native libraries can't load here: it hands on to
 * Android's own MediaPlayer.
 */
public class FFmpegMediaPlayer extends MediaPlayer {
}

// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no package registry serves.
// The sound device is not rebuilt: this Sound is silent, and its tone is over as soon as it has
// been played.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }

    public int getState()
    {
        // This holds even during play, whereas Nokia's Sound reports SOUND_PLAYING until the tone
        // ends.
        return SOUND_STOPPED;
    }
}

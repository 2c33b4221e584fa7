package com.ximalaya.ting.android.mountains.utils.player;

/**
 * A category of background music that a BgSound belongs to.
 */
public class BgMusicCategory {
    public long id;
    public String name;
}

package com.ximalaya.ting.android.mountains.models;

import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

/**
 * A page of the play list from /api/track/play/list: its tracks.
 */
public class QFPlayModel {
    private List<Track> result;

    public List<Track> getResult() {
        return result;
    }
}

/*
 * Holds one downloadable video: its movie, resolution label and URL. It is Serializable so
 * DownloadService can carry it as an intent extra, so its Movix must be serializable too.
 */
package com.facebook.ads.model;

import com.facebook.m.network.model.Movix;

import java.io.Serializable;

/**
 * A downloadable video file of a movie, in one resolution.
 */
public class FilePlayer implements Serializable {

    private final Movix movix;
    private final String resolution;
    private final String url;

    public FilePlayer(Movix movix, String resolution, String url) {
        this.movix = movix;
        this.resolution = resolution;
        this.url = url;
    }

    public Movix getMovix() {
        return movix;
    }

    public String getResolution() {
        return resolution;
    }

    public String getUrl() {
        return url;
    }
}

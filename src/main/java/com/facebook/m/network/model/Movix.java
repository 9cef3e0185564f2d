/*
 * Movie data carried with a download: the title and year become bold HTML text, and the optional
 * poster URL becomes a decoded-image request through Fresco's pipeline.
 */
package com.facebook.m.network.model;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.Serializable;

/**
 * A movie: its title, year and poster.
 */
public class Movix implements Serializable {

    private final String title;
    private final int year;
    @Nullable
    private final String posterUrl;

    public Movix(String title, int year, @Nullable String posterUrl) {
        this.title = title;
        this.year = year;
        this.posterUrl = posterUrl;
    }

    public Spanned getTitleWithYearInHtml() {
        // Escaping keeps markup characters in a title as plain text: Up & Away with 2009 gives a
        // bold Up & Away followed by (2009).
        return HtmlCompat.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b> (" + year + ")", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    @Nullable
    public DataSource<CloseableReference<CloseableImage>> getPosterImageDataSource() {
        if (posterUrl == null) return null;
        // Fresco must be initialised first; the caller owns the returned data source and must
        // close it and any image reference it delivers.
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(posterUrl)), null);
    }
}

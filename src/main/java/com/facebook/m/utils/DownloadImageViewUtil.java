/*
 * Loads an image URL into a Fresco SimpleDraweeView and asks the pipeline to resize the decode to
 * a target width and height. The poster variant posts its work to run after the view's current
 * layout pass and uses the view's measured size. When that size is still zero, findWidthRes looks
 * up a width dimension matching the given height resource, and the result goes to
 * executeImageView.
 */
package com.facebook.m.utils;

import android.net.Uri;

import androidx.annotation.DimenRes;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.playtv.hd.movies.R;

import core.logger.Log;

public class DownloadImageViewUtil {

    public static void executeImageView(SimpleDraweeView simpleDraweeView, String url, int width, int height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        // Passing the view's current controller lets Fresco reuse it instead of building a fresh
        // one on each load.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(simpleDraweeView.getController())
                .setImageRequest(request)
                .build();
        simpleDraweeView.setController(controller);
    }

    public static void executeImageViewPosterImages(final SimpleDraweeView simpleDraweeView, final String url, @DimenRes final int heightRes) {
        simpleDraweeView.post(() -> {
            int width = simpleDraweeView.getWidth();
            int height = simpleDraweeView.getHeight();
            // A zero size means the view has not been measured yet, so sizes come from dimension
            // resources instead.
            if (width == 0 || height == 0) {
                int widthRes = findWidthRes(heightRes);
                // An unrecognised height resource means the view gets no new image request at all.
                if (widthRes == -1) return;
                width = simpleDraweeView.getResources().getDimensionPixelSize(widthRes);
                height = simpleDraweeView.getResources().getDimensionPixelSize(heightRes);
            }

            Log.i("Width : " + width + "   Height : " + height);
            executeImageView(simpleDraweeView, url, width, height);
        });
    }

    @DimenRes
    private static int findWidthRes(@DimenRes int heightRes) {
        switch (heightRes) {
            case R.dimen.media_height_poster:
                return R.dimen.media_width_poster;

            case R.dimen.movix_height_small:
                return R.dimen.movix_width_small;

            case R.dimen.movix_height_big:
                return R.dimen.movix_width_big;

            case R.dimen.movix_downloaded_height:
                return R.dimen.movix_downloaded_height;

            default:
                return -1;
        }
    }

}

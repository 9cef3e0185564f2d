/*
 * Checks the sizes at which DownloadImageViewUtil asks Fresco for a poster. A 100 by 150 PNG is
 * served from a LoopbackServer. Each check attaches the view's controller and waits until the
 * bitmap memory cache holds a request for the same URL with the expected ResizeOptions. If the
 * decode used another size, the wait times out.
 */
package com.facebook.m.utils;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.m.LoopbackServer;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.playtv.hd.movies.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageViewUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server = new LoopbackServer();
        server.files.put("/poster.png", png.toByteArray());
        url = server.url("/poster.png");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void assertDecodedAt(SimpleDraweeView view, int width, int height) throws InterruptedException {
        // Attaching starts the controller's fetch; without it nothing is requested.
        view.getController().onAttach();
        LoopbackServer.idleUntil(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setResizeOptions(new ResizeOptions(width, height)).build()));
    }

    @Test
    public void executeImageViewFetchesAtTheGivenSize() throws Exception {
        SimpleDraweeView view = new SimpleDraweeView(context);
        DownloadImageViewUtil.executeImageView(view, url, 40, 60);
        assertDecodedAt(view, 40, 60);
    }

    @Test
    public void posterImagesTakeTheViewSizeOrThePairedDimensions() throws Exception {
        FrameLayout root = new FrameLayout(context);
        // The activity gives root a window, so laidOut is measured at 30 by 45 pixels.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().get().setContentView(root);
        SimpleDraweeView laidOut = new SimpleDraweeView(context);
        root.addView(laidOut, 30, 45);
        // Gone views are never laid out.
        SimpleDraweeView empty = new SimpleDraweeView(context);
        empty.setVisibility(View.GONE);
        root.addView(empty);
        SimpleDraweeView unpaired = new SimpleDraweeView(context);
        unpaired.setVisibility(View.GONE);
        root.addView(unpaired);

        // Three cases: a laid-out view uses its own size, a gone view with movix_downloaded_height
        // gets a square of that size, and space_04dp gets no controller at all.
        DownloadImageViewUtil.executeImageViewPosterImages(laidOut, url, R.dimen.movix_height_big);
        DownloadImageViewUtil.executeImageViewPosterImages(empty, url, R.dimen.movix_downloaded_height);
        DownloadImageViewUtil.executeImageViewPosterImages(unpaired, url, R.dimen.space_04dp);
        // Lets any main-looper work from the three calls run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertDecodedAt(laidOut, 30, 45);
        // The square's side in pixels for the current density.
        int side = context.getResources().getDimensionPixelSize(R.dimen.movix_downloaded_height);
        assertDecodedAt(empty, side, side);
        // No controller means no request was made.
        assertNull(unpaired.getController());
    }
}

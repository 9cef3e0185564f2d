package core.sdk.base;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

public class MyApplication extends Application {

    /**
     * The application context, for helpers that are not handed one.
     */
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // mContext is null until this runs, so static readers must not run earlier.
        mContext = this;
        // Java memory, transcoder and decoding only, so no native library is needed.
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setDownsampleEnabled(true);
        config.experiment().setNativeCodeDisabled(true);
        // Must run before any Fresco.getImagePipeline() call, such as Movix's poster fetch.
        Fresco.initialize(this, config.build(), null, false);
    }
}

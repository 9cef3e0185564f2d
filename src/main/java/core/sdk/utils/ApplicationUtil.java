/*
 * Reports the screen width in pixels from the context's display metrics.
 */
package core.sdk.utils;

import android.content.Context;

public class ApplicationUtil {

    public static int getWidthScreen(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

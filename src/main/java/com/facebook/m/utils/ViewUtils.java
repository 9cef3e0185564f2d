/*
 * Sizing helpers that read resources and screen width through the static application context.
 */
package com.facebook.m.utils;

import core.sdk.R;
import core.sdk.base.MyApplication;
import core.sdk.utils.ApplicationUtil;

public class ViewUtils {

    public static int defaultBackgroundColor = MyApplication.mContext.getResources().getColor(R.color.transparentBlack95);

    public static float getWidthItemView(int span) {
        int screenWidth = ApplicationUtil.getWidthScreen(MyApplication.mContext);
        float spaceSize = MyApplication.mContext.getResources().getDimension(com.playtv.hd.movies.R.dimen.space_04dp);
        // Integer division runs first: width 1080, span 7 and spacing 8 px give 154 minus 16, or
        // 138.
        return (screenWidth / span) - spaceSize * 2;
    }

}

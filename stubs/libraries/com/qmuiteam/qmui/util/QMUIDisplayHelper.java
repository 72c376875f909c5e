package com.qmuiteam.qmui.util;

import android.content.Context;

/**
 * Replacement for the QMUI 1.x display helper (QMUI 1.x is not served as a package).
 */
public class QMUIDisplayHelper {

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

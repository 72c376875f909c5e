package com.qmuiteam.qmui.alpha;

import android.content.Context;
import android.widget.ImageButton;

/**
 * Replacement for the QMUI 1.x image button (QMUI 1.x is not served as a package): an image
 * button that is drawn half transparent while it is disabled.
 */
public class QMUIAlphaImageButton extends ImageButton {

    public QMUIAlphaImageButton(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}

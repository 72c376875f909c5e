package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

/**
 * Replacement for the QMUI 1.x top bar (QMUI 1.x is not served as a package): a row of the left
 * image buttons, the title and the right image buttons.
 */
public class QMUITopBar extends LinearLayout {
    private final LinearLayout mLeft;
    private final TextView mTitle;
    private final LinearLayout mRight;

    /**
     * The title colour and size are fixed here, and attrs only reach the layout. The real top bar
     * is a RelativeLayout that takes these from theme attributes and centres the title across the
     * whole bar.
     */
    public QMUITopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mLeft = new LinearLayout(context);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(18);
        mTitle.setGravity(Gravity.CENTER);
        mRight = new LinearLayout(context);
        addView(mLeft);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mRight);
    }

    /**
     * Returns the title view.
     */
    public TextView setTitle(String title) {
        mTitle.setText(title);
        return mTitle;
    }

    public QMUIAlphaImageButton addLeftImageButton(int drawableResId, int viewId) {
        return addImageButton(mLeft, drawableResId, viewId);
    }

    public QMUIAlphaImageButton addRightImageButton(int drawableResId, int viewId) {
        return addImageButton(mRight, drawableResId, viewId);
    }

    private QMUIAlphaImageButton addImageButton(LinearLayout side, int drawableResId, int viewId) {
        QMUIAlphaImageButton button = new QMUIAlphaImageButton(getContext());
        button.setId(viewId == 0 ? generateViewId() : viewId);
        button.setImageResource(drawableResId);
        button.setBackgroundColor(Color.TRANSPARENT);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        side.addView(button);
        return button;
    }
}

package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

/**
 * Replacement for the QMUI 1.x dialog action (QMUI 1.x is not served as a package): a button of a
 * QMUIDialog that calls its listener with the dialog and its index. A negative action (prop 2)
 * has red text.
 */
public class QMUIDialogAction {
    private static final int ACTION_PROP_NEGATIVE = 2;

    private final Context mContext;
    private final CharSequence mText;
    private final int mProp;
    private final ActionListener mListener;

    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    public QMUIDialogAction(Context context, CharSequence text, int prop, ActionListener listener) {
        mContext = context;
        mText = text;
        mProp = prop;
        mListener = listener;
    }

    Button buildButton(final QMUIDialog dialog, final int index) {
        Button button = new Button(mContext);
        button.setText(mText);
        if (mProp == ACTION_PROP_NEGATIVE) {
            button.setTextColor(Color.RED);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(dialog, index);
            }
        });
        return button;
    }
}

package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the QMUI 1.x dialog (QMUI 1.x is not served as a package): a dialog that shows
 * its title above a row of action buttons.
 */
public class QMUIDialog extends Dialog {

    public QMUIDialog(Context context) {
        super(context);
    }

    public static class MessageDialogBuilder {
        private final Context mContext;
        private final List<QMUIDialogAction> mActions = new ArrayList<>();
        private CharSequence mTitle;

        public MessageDialogBuilder(Context context) {
            mContext = context;
        }

        public MessageDialogBuilder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public MessageDialogBuilder addAction(CharSequence text, QMUIDialogAction.ActionListener listener) {
            return addAction(new QMUIDialogAction(mContext, text, 0, listener));
        }

        public MessageDialogBuilder addAction(QMUIDialogAction action) {
            mActions.add(action);
            return this;
        }

        /**
         * This stub lays out only the title and the button row, in the default platform dialog
         * style, and has no message text. The real builder shows a message in QMUI's styled
         * dialog.
         */
        public QMUIDialog show() {
            QMUIDialog dialog = new QMUIDialog(mContext);
            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(mContext);
            title.setText(mTitle);
            title.setTextSize(18);
            content.addView(title);
            LinearLayout buttons = new LinearLayout(mContext);
            for (int i = 0; i < mActions.size(); i++) {
                buttons.addView(mActions.get(i).buildButton(dialog, i));
            }
            content.addView(buttons);
            dialog.setContentView(content);
            dialog.show();
            return dialog;
        }
    }
}

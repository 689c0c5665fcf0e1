// Stand-in for QMUI's dialog and its message builder, under the names the screen calls
// (a_2 the builder, B the message, c an action, v show); a framework AlertDialog does the work.
package com.qmuiteam.qmui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class QMUIDialog extends AlertDialog {

    QMUIDialog(Context context) {
        super(context);
    }

    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    public static class a_2 {
        private final QMUIDialog dialog;
        private int actions;

        public a_2(Context context) {
            dialog = new QMUIDialog(context);
        }

        public a_2 B(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** The first action is the dialog's negative button, the second its positive one. */
        public a_2 c(String text, ActionListener listener) {
            int index = actions++;
            dialog.setButton(index == 0 ? BUTTON_NEGATIVE : BUTTON_POSITIVE, text, (d, which) -> listener.onClick(dialog, index));
            return this;
        }

        public QMUIDialog v() {
            dialog.show();
            return dialog;
        }
    }
}

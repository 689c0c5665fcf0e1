// Stand-in for QMUI's dialog and its message builder; a framework AlertDialog does the work.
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

    public static class MessageDialogBuilder {
        private final QMUIDialog dialog;
        private int actions;

        public MessageDialogBuilder(Context context) {
            dialog = new QMUIDialog(context);
        }

        public MessageDialogBuilder setMessage(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** The first action is the dialog's negative button, the second its positive one. */
        public MessageDialogBuilder addAction(String text, ActionListener listener) {
            int index = actions++;
            // A third action replaces the positive button here, while QMUI keeps every action.
            dialog.setButton(index == 0 ? BUTTON_NEGATIVE : BUTTON_POSITIVE, text, (d, which) -> listener.onClick(dialog, index));
            return this;
        }

        public QMUIDialog show() {
            dialog.show();
            return dialog;
        }
    }
}

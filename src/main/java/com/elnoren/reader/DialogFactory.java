package com.elnoren.reader;

import android.app.Activity;
import android.view.View;

/**
 * Builds and shows the reader's dialogs.
 */
public class DialogFactory {
    private static final DialogFactory INSTANCE = new DialogFactory();

    public static DialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Asks before a note is deleted. Both buttons (tv_cancel, tv_confirm) call the listener with
     * the clicked view; the caller dismisses the dialog.
     */
    public ReaderDialog showDeleteNoteDialog(Activity activity, View.OnClickListener listener) {
        // The layout must contain tv_cancel and tv_confirm, otherwise findViewById returns null
        // and setting the listener throws.
        ReaderDialog dialog = new ReaderDialog(activity, R.layout.lib_reader_dialog_delete_note);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.tv_confirm).setOnClickListener(listener);
        // The dialog is already showing when it is returned; the caller keeps it to dismiss it.
        dialog.show();
        return dialog;
    }
}

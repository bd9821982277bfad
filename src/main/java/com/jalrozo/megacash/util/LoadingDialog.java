package com.jalrozo.megacash.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.jalrozo.megacash.R;

public class LoadingDialog {
    /**
     * One dialog is shared by all callers. It is bound to the context that created it, so another
     * context gets a new one.
     */
    static ProgressDialog dialog;

    public static void showProgress(Context context, boolean show) {

            if (show) {
                // The dialog's own context wraps the one it was built for.
                if (dialog == null || ((ContextWrapper) dialog.getContext()).getBaseContext() != context) {
                    dialog = ProgressDialog.show(context, null, null);
                    dialog.setContentView(R.layout.circular_progress);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                } else {
                    dialog.show();
                }

            } else {
                // Dropping the reference after dismissing makes the next show build a fresh dialog
                // for the caller's context. A dialog that exists but is not showing is kept and
                // reused.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

            }

    }
}

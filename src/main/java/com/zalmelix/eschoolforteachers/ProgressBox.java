/*
 * Builds a modal, title-less, indeterminate progress dialog with a transparent window background,
 * whose content comes from the progress_box layout.
 */
package com.zalmelix.eschoolforteachers;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class ProgressBox extends ProgressDialog {

    public ProgressBox(Context context) {
        super(context);
    }

    /**
     * Short form used by both tasks in LeaveApplication. The resulting dialog cannot be dismissed
     * with Back.
     */
    public static ProgressBox setup(Context context) {
        return setup(context,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_box);
    }

    public static ProgressBox setup(Context context, boolean cancellable) {
        ProgressBox progressBox = new ProgressBox(context);

        // The no-title feature is requested here, before the dialog is shown, because window
        // features must be set before content is added.
        progressBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBox.setCanceledOnTouchOutside(false);
        progressBox.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressBox.setIndeterminate(true);
        progressBox.setCancelable(cancellable);

        return progressBox;
    }
}

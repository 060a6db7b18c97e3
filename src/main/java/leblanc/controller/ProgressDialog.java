/*
 * Shows the dialog_progress layout in an AlertDialog with a transparent window background, plus
 * show and hide helpers.
 */
package leblanc.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import leblanc.Maestrio.R;

public class ProgressDialog extends AlertDialog {
    Context context;
    protected ProgressDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The background and view are set before super.onCreate, where AlertDialog builds its
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setView(LayoutInflater.from(context).inflate(R.layout.dialog_progress, null));
        super.onCreate(savedInstanceState);
    }
    /**
     * Both helpers check isShowing, so repeated show or hide calls have no effect.
     */
    public void showProgress() {
        if(!isShowing()) show();
    }
    public void hideProgress() {
        if(isShowing()) dismiss();
    }
}

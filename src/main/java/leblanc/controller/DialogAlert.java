/*
 * Shows a dialog built from the popup_progress layout whose ok and cancel texts forward clicks to
 * a DialogListener, with helpers to show it, hide it and set its message.
 */
package leblanc.controller;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import leblanc.Maestrio.R;

public class DialogAlert extends Dialog{
    public DialogAlert(@NonNull Context context) {
        super(context);
        this.setContentView(R.layout.popup_progress);
        this.context = context;

        btnOk = this.findViewById(R.id.tvOk);
        cancel = this.findViewById(R.id.tvCancel);

        // dialogListener is read only at click time and must be assigned before either text is
        // clicked.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogListener.onCancelClick();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogListener.onOkClick();
            }
        });
    }

    /**
     * Show and hide both check isShowing first, so calling either one again has no effect.
     */
    public void showProgress(){
        if(!isShowing())
            this.show();
    }

    public void hideProgress(){
        if (isShowing())
            this.dismiss();
    }
    /**
     * tvMessage is looked up again on each call.
     */
    public void setMessage(String message){
        ((TextView)this.findViewById(R.id.tvMessage)).setText(message);
    }
    Context context;
    TextView btnOk, cancel;
    DialogListener dialogListener;

    interface DialogListener{
        public void onOkClick();
        public void onCancelClick();
    }
}

/*
 * Shows a progress indicator for 2000 ms, then hides it, opens MainActivity with CLEAR_TOP and
 * SINGLE_TOP so an existing instance is reused, and finishes. attachBaseContext wraps the context
 * with the Calligraphy font library.
 */
package leblanc.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import leblanc.Maestrio.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends AppCompatActivity {
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressDialog = new ProgressDialog(this);
        progressDialog.showProgress();
        finishDelay(2000); // finish this activity after 2 seconds.
    }

    private void finishDelay(long delayTimeInMs) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips everything if the user left during the delay, so MainActivity is not
                // started again.
                if (isFinishing() || isDestroyed()) return;
                progressDialog.hideProgress();
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }, delayTimeInMs);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

/*
 * Offers three buttons that open group creation, the group list or the association screen through
 * Pluglightools.changeview. The toolbar arrow and the back key both return to the main screen, and
 * each start clears Globals.Sessionvar.
 */
package leblanc.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import leblanc.Maestrio.R;
import leblanc.entity.Globals;
import leblanc.tools.Pluglightools;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InstallationActivity extends Activity {

    private final static String TAG = "InstallationActivity";
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pluglightools.changeview(null,InstallationActivity.this,"MainActivity",TAG,null);
            }
        });

        Button button_creer = (Button)findViewById(R.id.button_creer);
        Button button_voir = (Button)findViewById(R.id.button_voir);
        Button button_associer = (Button)findViewById(R.id.button_associer);

        // One listener serves all three buttons and tells them apart by view id; as a field it is
        // initialized before onCreate runs, so it is not null here.
        button_creer.setOnClickListener(btnListener);
        button_voir.setOnClickListener(btnListener);
        button_associer.setOnClickListener(btnListener);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Reset on every start, including returns from the screens opened below.
        Globals.Sessionvar = false;
    }

    @Override
    public void onBackPressed() {
        // Back is replaced by navigation to the main screen; the default finish is not called.
        Pluglightools.changeview(null,this,"MainActivity",TAG,null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An id without a case leaves the name empty, and the TextUtils check then skips
            // navigation.
            String myActivity = "";
            switch(v.getId()){
                case R.id.button_creer:
                    myActivity = "CreationGroupActivity";
                    break;
                case R.id.button_voir:
                    myActivity = "ListeGroupActivity";
                    break;
                case R.id.button_associer:
                    myActivity = "AssocierdecorsActivity";
                    break;
            }
            if (!TextUtils.isEmpty(myActivity))
                Pluglightools.changeview(null,v.getContext(), myActivity, TAG, null);

        }
    };

}

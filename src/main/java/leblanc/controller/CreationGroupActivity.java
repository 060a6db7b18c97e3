/*
 * Screen where a new group gets a name and a password. The toolbar's navigation and the back key
 * both return to InstallationActivity. The validate image checks both fields. Valid input becomes
 * a Group with a fresh random id, placed in Globals.myGroup before ConfigurationgroupActivity
 * opens. Invalid input clears the field at fault and shows its rule as a red hint.
 */
package leblanc.controller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import leblanc.Maestrio.R;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.tools.Pluglightools;

public class CreationGroupActivity extends Activity {
    private final static String TAG = CreationGroupActivity.class.getSimpleName();

    private Toolbar toolbar;
    private EditText nom;
    private EditText pwd;
    private ImageView imgValider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation);

        nom = (EditText) findViewById(R.id.editname);
        pwd = (EditText) findViewById(R.id.editpwd);
        imgValider = (ImageView) findViewById(R.id.imgValider);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pluglightools.changeview(null, CreationGroupActivity.this, "InstallationActivity", TAG, null);
            }
        });

        imgValider.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = nom.getText().toString().trim();
                String password = pwd.getText().toString().trim();
                boolean ok = true;
                // Lengths are counted after trim, so a name of only spaces is refused like an
                // empty one. Both checks run before the ok test, so every bad field is flagged on
                // the same tap.
                if (name.length() == 0 || name.length() > 25) {
                    nom.setText("");
                    nom.setHintTextColor(Color.RED);
                    nom.setHint("Nom de groupe de maximum 25 caractères ");
                    ok = false;
                }
                if (password.length() != 4) {
                    pwd.setText("");
                    pwd.setHintTextColor(Color.RED);
                    pwd.setHint(R.string.err_pwd_lengh);
                    ok = false;
                }
                // Nothing is written to storage here, so the new group exists only in
                // Globals.myGroup when the next screen opens.
                if (ok) {
                    Group group = new Group();
                    group.set_Id(newGroupId());
                    group.set_GroupName(name);
                    group.set_GroupPwd(password);
                    Globals.myGroup = group;
                    Pluglightools.changeview(null, CreationGroupActivity.this, "ConfigurationgroupActivity", TAG, null);
                }
            }
        });
    }

    /**
     * A group id other than 0 (the broadcast address) and other than the id of a saved group file.
     */
    private int newGroupId() {
        // A drawn id counts as taken when a private file is named by it in uppercase hex plus
        // ".xml". For example, id 255 is taken if FF.xml exists, and then another id is drawn.
        List<String> files = Arrays.asList(fileList());
        Random random = new Random();
        int id;
        do {
            // nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE-1, so adding 1 gives 1 to
            // MAX_VALUE, which never yields 0 and never overflows.
            id = random.nextInt(Integer.MAX_VALUE) + 1;
        } while (files.contains(String.format("%X", id) + ".xml"));
        return id;
    }

    @Override
    public void onBackPressed() {
        Pluglightools.changeview(null, this, "InstallationActivity", TAG, null);
    }
}

/*
 * Checks storage and calendar permissions for an activity and requests the missing ones in one
 * batch. The system sends the results back to the activity, which passes them to
 * onRequestPermissionsResult to learn whether all were granted.
 */
package leblanc.entity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private final int REQUEST_PERMISSION = 0xffff;
    private final String[] permissionArray = {

            Manifest.permission.WRITE_EXTERNAL_STORAGE, //write
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR

    };

    public PermissionManager() {
    }


    /**
     * Returns true only when some permission is missing and a rationale should be shown for at
     * least one; in that case nothing is requested. Returns false both when everything is already
     * granted and when a request has just been issued.
     */
    public boolean permissionCheck(Activity activity) {

        List<String> requestList = new ArrayList<String>();
        for (String permission : permissionArray) {
            boolean isGrant = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            if (!isGrant) {
                requestList.add(permission);
            }
        }

        if (!requestList.isEmpty()) {

            boolean isAlreadyShow = false;
            for (String permission : requestList) {
                // Stops asking for rationales once one permission needs it.
                if(!isAlreadyShow) {
                    isAlreadyShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }
            }

            // true = dialog notification
            if (isAlreadyShow) {
                return true;
            }
            ActivityCompat.requestPermissions(activity, requestList.toArray(new String[requestList.size()]), REQUEST_PERMISSION);
            return false;
        }

        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {

        // Request codes other than 0xffff yield true without checking; an empty grantResults array
        // also yields true.
        if (requestCode == REQUEST_PERMISSION) {
            boolean isGrant = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isGrant = false;
                }
            }
            return isGrant;
        }
        return true;
    }
}

/*
 * Holds a device name and address pair. It can be built from defaults, from explicit values, or
 * from the app's default shared preferences, and saveToSessionPref writes it back to those
 * preferences; toString joins the two values with a space.
 */
package leblanc.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BfPass {
    String Adress;
    String Name;

    private static final String TAG = "BfPass";

    /**
     * Uses the key constant itself as the name and a fixed placeholder address, the same fallbacks
     * the preference constructor uses when a key is missing.
     */
    public BfPass()
    {
        Name=Globals.EXTRA_DEVICE_NAME;
        Adress="00:00:00:00:00:00";
    }

    /**
     * Reads both values from the default shared preferences under the Globals key names; an absent
     * key gives the same defaults as the no-argument constructor.
     */
    public BfPass(Context cxt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
        Name=prefs.getString(Globals.EXTRA_DEVICE_NAME, Globals.EXTRA_DEVICE_NAME);
        Adress=prefs.getString(Globals.EXTRA_DEVICE_ADDRESS, "00:00:00:00:00:00");

        Log.i(TAG,"Get BfPass from pref ctx "+prefs.getString(Globals.EXTRA_DEVICE_NAME, Globals.EXTRA_DEVICE_NAME)+" "+prefs.getString(Globals.EXTRA_DEVICE_ADDRESS, "00:00:00:00:00:00"));
    }

    public BfPass(String n, String a) {
        Name=n;
        Adress=a;
    }

    public void setAdress(String a)
    {
        Adress=a;
    }

    public String getAdress()
    {
        return Adress;
    }

    public void setName(String n)
    {
        Name=n;
    }

    public String getName()
    {
        return Name;
    }

    public void saveToSessionPref(Context cxt)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
        SharedPreferences.Editor editor = prefs.edit();

        // clear() removes every key in the default preferences, not only these two, before the
        // pair is written.
        editor.clear();
        editor.putString("DEVICE_ADDRESS",Adress);
        editor.putString("DEVICE_NAME",Name);
        editor.apply();
        editor.commit();

        Log.i(TAG,"Save BfPass in pref ctx "+prefs.getString(Globals.EXTRA_DEVICE_NAME, Globals.EXTRA_DEVICE_NAME)+" "+prefs.getString(Globals.EXTRA_DEVICE_ADDRESS, "00:00:00:00:00:00"));

    }

    public String toString()
    {
        return Name+" "+Adress;
    }
}

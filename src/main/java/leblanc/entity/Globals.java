package leblanc.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Application-wide constants and shared state.
 */
@SuppressWarnings("ALL")
public class Globals {

    public static boolean Sessionvar = false;

    /**
     * if the service is connected and bound
     */
    public static boolean SERVICE_CONNECTION_BOUND = false;

    public static final boolean Repeat = false;

    public static final boolean Switch_Summary = true;

    /**
     * Time on second
     */
    public static final long TxTimeOut1s = 1000;
    /**
     * Time on second
     */
    public static final long TxTimeOut2s = 2000;
    /**
     * Time on 33 seconds (Tx + HeartBeat)
     */
    public static final long TxTimeOutLong = 33000;
    public static final long CLICK_DELAY = 250;

    /**
     * Message types sent from the BluetoothChatService Handler
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_SOCKET_CHANGE = 6;
    public static final int MESSAGE_INTERPRET = 7;

    public static final int MESSAGE_SENDING = 22;
    public static final int MESSAGE_SENDED = 23;
    public static final int MESSAGE_RX_NOT_RECEIVED = 24;

    /**
     * Request codes
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_EXCEPTIONS = 1;
    public static final int REQUEST_ACTIVITY = 10;

    /**
     * Bluetooth state
     */
    public static final int BT_CONNECTING = 20;
    public static final int BT_READING = 21;

    /**
     * Number repetition des trames
     */
    public static final int Nb_Tx_Repeat = 3;

    public static final int SW_REV_LEN = 15;

    /**
     * ON command
     */
    private static Byte[] ON = {(byte) 0,(byte) 2};
    public static final List<Byte> FORCE_ON = Arrays.asList(Globals.ON);
    /**
     * OFF command
     */
    private static Byte[] OFF = {(byte) 0,(byte) 1};
    public static final List<Byte> FORCE_OFF = Arrays.asList(Globals.OFF);
    /**
     * AUTO command
     */
    private static Byte[] AUTO = {(byte) 0,(byte) 0};
    public static final List<Byte> FORCE_AUTO = Arrays.asList(Globals.AUTO);

    /**
     * Key for toast messages
     */
    public static final String TOAST = "toast";

    /**
     * Keys for Shared Preferences
     */
    public static String PREFS_CFG_MAC_ADDR = "mac_address";

    public static final String EXTRA_EXCEPTIONS = "exceptions";

    /**
     * Last Sequence
     */
    public static byte SEQUENCE = 0;

    /**
     * Last parameter send
     */
    public static int AddrBraodCast = 0x0000;
    public static ArrayList<Byte> DATA_args = new ArrayList<>();

    /**
     * Variable containing a ListView Item
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";

    /**
     * Details about BfPass currently connected
     */
    public static BfPass BfPassConnected = new BfPass();

    /**
     * Current year
     */
    public static int Year = (((GregorianCalendar) GregorianCalendar.getInstance().clone()).get(Calendar.YEAR));


    /**
     * List of configuration files path
     */
    public static ArrayList<String> _listConfigFile;

    /**
     * Which activity call
     */
    public static Class<?> previous_activity;

    /**
     * Current group
     */
    public static Group myGroup;


    public interface Variables
    {
        /**
         * Recuperation of list
         */
        public ArrayList<BfPass> BfList = new ArrayList<BfPass>();

        /**
         * Set the name and adress in preference
         * @param a is the name
         * @param b is the adress
         */
        public void setSessionPref(String a, String b);
    }

}

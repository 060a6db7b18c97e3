/*
 * Holds the decoded state of one remote unit, filled by upDataInfo from a list of named byte
 * fields and read back by getters and by updateBatteryStatus for display. Each field name picks a
 * decoder: counters are parsed from a hex string of their bytes, timestamps from little-endian
 * ints, text from hex-coded bytes, and packed status bytes are split into bit fields (outStatus,
 * bfPassStatus). The constructor sets the id, a broadcast group id and two fresh RssiObj
 * instances, then runs upDataInfo on the given list and builds a DecorConf from the same list.
 * check_Error combines the current and last-error timestamps with the stored error bytes.
 */
package leblanc.entity;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.List;

import leblanc.Maestrio.R;
import leblanc.tools.Conversion;

/**
 * Description of a device
 *
 */

public class BfCommut {
	private static final boolean D = false;
	private static String TAG = "BfCommut";
	
	/**
	 * One-bit output state; its value is compared with a single bit pulled out of the outStatus
	 * byte, 0 giving OFF and 1 giving ON.
	 */
	public enum OUT_STATUS {
		OFF (( byte ) 0x00), 
		ON  (( byte ) 0x01);

		private byte value = 0;

		private OUT_STATUS(byte mode) {
			this.value = mode;
		}
	};

	/**
	 * Operating mode taken from the low two bits of the outStatus byte; the code 3 matches no
	 * constant, so set_OutStatus then leaves _Mode as it was.
	 */
	public enum MODE {
		AUTO        (( byte ) 0x00),
		FORCED_OFF  (( byte ) 0x01),
		FORCED_ON   (( byte ) 0x02);

		private byte value =  0;
		private MODE(byte mode) {
			this.value = mode;
		}
		public byte get_Mode(){ return this.value; }; 
	};

	/**
	 * Charge state taken from bits 3 to 5 of the bfPassStatus byte; codes 4 to 7 match no constant
	 * and leave _BfPassChargStatus unchanged.
	 */
	public enum BF_PASS_CHARGE_STATUS {
		POWER_DOWN   (( byte ) 0x00),
		CHARGING     (( byte ) 0x01),
		BAD_BATTERY  (( byte ) 0x02),
		NO_CHARG     (( byte ) 0x03);
		
		private byte value =  0;
		private BF_PASS_CHARGE_STATUS(byte bfPassStatus) {
			this.value = bfPassStatus;
		}
	};
	
	/**
	 * Battery level taken from bits 0 to 2 of the bfPassStatus byte; codes 5 to 7 match no
	 * constant and leave _BfPassBattLevel unchanged.
	 */
	public enum BF_PASS_BATT_LEVEL {
		BATT_0_PC   (( byte ) 0x00),
		BATT_25_PC  (( byte ) 0x01),
		BATT_50_PC  (( byte ) 0x02),
		BATT_75_PC  (( byte ) 0x03),
		BATT_100_PC (( byte ) 0x04);
		
		private byte value =  0;
		private BF_PASS_BATT_LEVEL(byte battLevel) {
			this.value = battLevel;
		}
	};
	
	private int _Id;
	private int _GroupId;
	private String _GroupName;
	private String _SwRev;
	private int _TsNow;
	private byte[] _LastError;
	private int _TsLastError;
	/**
	 * Raw outStatus bytes as received; only the first byte is decoded into _Relais, _Gain and
	 * _Mode.
	 */
	private byte[] _OutStatus;
	private OUT_STATUS _Relais; 
	private OUT_STATUS _Gain; 
	private MODE _Mode; 
	private RssiObj _LastRssi;
	/**
	 * Frame counters written directly by upDataInfo from the matching named fields.
	 */
	public  int _NbFrameRx=0;
	public  int _NbFrameLost=0;
	public  int _NbFrameTot=0;
	public  int _LastNumRx=0; 
	private byte []_Crc16Conf;
	private int _NbFrameRxRepondant;
	private int _NbFrameLostRepondant;
	private int _NbFrameTotRepondant;
	private int _LastNumRxRepondant; 
	private int _TxPowerRepondant;
	private RssiObj _RssiRepondant;
	private int _NbTryTx;
	
	private byte[] _paramPwdA;
	private	byte[] _paramPwdB;
	
	/**
	 * The list last passed to upDataInfo, kept as given.
	 */
	public List<DataInfo> _listInfo;
	
	/**
	 * Raw bfPassStatus byte; the booleans and enums below are decoded from its bits in upDataInfo.
	 */
	public byte _BfPassStatus;
	public boolean _BfPassRFStatus;
	public boolean _BfPassBTStatus;
	public BF_PASS_CHARGE_STATUS _BfPassChargStatus;
	public BF_PASS_BATT_LEVEL    _BfPassBattLevel;
	
	public int _bfPassDs2782_Status;
	public int _bfPassDs2782_RARC;
	public int _bfPassDs2782_VOLT;
	public int _bfPassDs2782_Current;
	public byte[] _BfPassDS2782Status;
	
	public Boolean state;
	public Boolean isSelected;
	
	/**
	 * Command, length and decoded text of the ar7678 fields, each replaced whenever a field of
	 * that name arrives.
	 */
	public byte _ar7678Cmd = 0;
	public byte _ar7678Len = 0;
	public String _ar7678Data = "";
	
	//Decor
	public DecorConf _decorConf;

	void set_Id(int id) {
		_Id = id;
	}
	public int get_Id() { return (_Id); }
	public String get_IdStr() { return (Integer.toString(_Id)); }
	
	public void set_GroupId(int id) {
		_GroupId = id;
	}
	public int get_GroupId() { return (_GroupId); }
	/**
	 * Uppercase hex with no prefix, so a group id of 255 gives "FF".
	 */
	public String get_GroupIdStr() { return (String.format("%X", _GroupId)); }

	public void set_GroupName(String name) {
		_GroupName = name;
	}
	/**
	 * Bytes are first written as a hex string, then that hex is turned back into characters; trim
	 * drops leading and trailing whitespace and control characters.
	 */
	public void set_GroupName(byte[] ar) {
		String name;
		name = Conversion.byteArrayToString(ar);  // bytes to hexa 
		name = Conversion.convertHexToString(name);  // Hexa to string
		_GroupName = name.trim();
	}
	/**
	 * _GroupName starts null, so one of the two setters must run before this or
	 * get_GroupNameTabByte is called.
	 */
	public String get_GroupName() { 	
		return (_GroupName.trim()); 
	}
	public byte[] get_GroupNameTabByte(){
		return (Conversion.HexString_toBigEndianTabByte(_GroupName,_GroupName.length()));
	}

	public void set_SwRev(byte[] ar) {
	 String SwRev;
	 SwRev = Conversion.byteArrayToString(ar);  // bytes to hexa 
	 SwRev = Conversion.convertHexToString(SwRev);  // Hexa to string
	 _SwRev = SwRev.trim();   
	}
	public String get_SwRev() { 	
		return (_SwRev.trim()); 
	}
	
	// ret 0 if error format 
	public double get_SwRevDouble() { 
		double retSw=0;
		try {
			// Needs a leading "V" and at least four characters, and parses characters 1 to 3:
			// "V1.23" gives "1.2" and so 1.2. Text such as "Vabc" throws NumberFormatException,
			// and a null _SwRev throws too; both land in the catch and the method returns 0.
			if ((_SwRev.startsWith("V")) && (4 <= _SwRev.length()))
				 retSw=Double.parseDouble(_SwRev.substring(1,4));
		} catch (Exception e) {
			Log.e( TAG, "get_SwRevDouble "+  e.getMessage() );
		}
		return retSw;
	}
	
	public byte[] get_Crc16Conf() {
		return _Crc16Conf;
    }
	public String get_Crc16ConfStr() { 
		return(Conversion.byteArrayToString_LittleEndian(_Crc16Conf ));
	}
	
	public  void  set_Crc16Conf(byte ar[]) {
		this._Crc16Conf = ar;
	}
	

	public void set_TsNow(int  TsNow) {
		_TsNow = TsNow ;
	}
	public int get_TsNow() { 	return (_TsNow); }
	/**
	 * Widening to long lets check_Error subtract two timestamps without int overflow.
	 */
	public long get_TsNowLong() { 	return (_TsNow); }
	
	public String get_TsNowStr() {
		String str = Conversion.IntUnix32bTimestamp_toString(_TsNow);
		return (str.trim()); 
	}

	public void set_LastError(byte[] ar) {
		_LastError = ar;
	}
	public byte[] get_LastError() { 	
		return (_LastError); 
	}
	public String get_LastErrorStr() { 
		// Gives "0x" followed by the error bytes as hex, then the last-error time in parentheses.
		return ("0x" + Conversion.byteArrayToString_LittleEndian(_LastError ) + " (" + get_TsLastErrorStr() + ")");
	}
	
	public void set_TsLastError(int  TsLastError) {
		_TsLastError = TsLastError ;
	}
	public int get_TsLastError() { 	return (_TsLastError); }	
	public long get_TsLastErrorLong() { 	return (_TsLastError); }	
	public String get_TsLastErrorStr() {
		String str = Conversion.IntUnix32bTimestamp_toString(_TsLastError);
		return (str.trim()); 
	}

	public void SetStatus(Boolean status){
		this.state = status;
	}

	public Boolean getStatus(){
		return this.state;
	}


	
	//set the outputs
	public void set_OutStatus(byte[] ar_outstatus ) {
		// Needs at least one byte; an empty array throws here, which the catch in upDataInfo
		// absorbs.
		_OutStatus = ar_outstatus;
						
		// Bit 6 gives the relay and bit 7 the gain; for example 0xC2 sets gain ON, relay ON and,
		// from its low bits 2, mode FORCED_ON.
		for( OUT_STATUS iter : OUT_STATUS.values() ) {
			if ( ( (  ( _OutStatus[0] & 0x40 ) >> 6 ) == iter.value ) ){
				_Relais =  iter;
			}
			if ( ( ( ( _OutStatus[0] & 0x80 ) >> 7 ) == iter.value ) ){
				_Gain =  iter;
			}
		}
		for (MODE iter : MODE.values()) {
			if ( ( ( _OutStatus[0] & 0x03 ) >> 0 ) == iter.value ){
				_Mode = iter;
			}
		}
					
	}
	
	/**
	 * Changes only the decoded mode and relay; _OutStatus is left as is, so the next set_OutStatus
	 * call overwrites both.
	 */
	public void force_On() {
		this._Mode = MODE.FORCED_ON;
		this._Relais = OUT_STATUS.ON;
	}
	
	public void force_Off() {
		this._Mode = MODE.FORCED_OFF;
		this._Relais = OUT_STATUS.OFF;
	}
	
	public OUT_STATUS get_Relais() { return this._Relais; };
	public OUT_STATUS get_Gain() { 	return this._Gain; };
	public MODE  get_Mode() { return (_Mode); }
	
	public byte[] get_paramPwdA(){ return _paramPwdA; };
	public void set_paramPwdA(byte[]  ar_paramPwdA) {this._paramPwdA= ar_paramPwdA; };
	
	public byte[] get_paramPwdB(){ return _paramPwdB; };
	public void set_paramPwdB(byte[]  ar_paramPwdB) {this._paramPwdB= ar_paramPwdB; };
	
	
	/**
	 * Transmit-attempt counter, reset, raised and read by callers around each send.
	 */
	public void reset_NbTxTry() {	_NbTryTx=0; }
	public void inc_NbTxTry() {_NbTryTx++; }
	public int get_NbTxTry() {	return _NbTryTx; }
	
	// constructor
	public BfCommut( int boxId, List<DataInfo> listInfo){
		// The RssiObj instances must exist before upDataInfo runs, since the lastRssi and
		// rssiRepondant cases call set_Value on them.
		this._Id = boxId;
		this._GroupId = Globals.AddrBraodCast;
		this._LastRssi = new RssiObj();
		this._RssiRepondant = new RssiObj();
		upDataInfo(listInfo);
		this._decorConf = new DecorConf(listInfo);
	}

	public  RssiObj  get_LastRssi(){
		return ( _LastRssi );
	}

	public int  get_NbFrameRxRepondant() { return _NbFrameRxRepondant; }
	public int  get_NbFrameTotRepondant() { return _NbFrameTotRepondant; }
	public int  get_NbFrameLostRepondant() { return _NbFrameLostRepondant; }
	public int  get_LastNumRxRepondant() { return _LastNumRxRepondant; }
	public RssiObj  get_RssiRepondant(){return (_RssiRepondant);};

	public int getTxPowerRepondant() { return _TxPowerRepondant; }

	List<DataInfo> get_listInfo(){	return (this._listInfo); }
	void set_listInfo(List<DataInfo> listInfo){	_listInfo= listInfo;	}
	
	public  DecorConf get_DecorConf(){	return _decorConf; }
	void set_DecorConf(DecorConf DecorConf){	_decorConf=DecorConf;	}

	public void upDataInfo(List<DataInfo> listInfo ) {
		String strNameField;		
		byte[] arByteOneField;
		this._listInfo = listInfo;

		// A null list is stored as null and nothing else changes.
		if(this._listInfo!=null) {
            for (DataInfo iterDataInfo : this._listInfo)   {
				strNameField  = iterDataInfo._Name;
				List<Byte> listString = iterDataInfo._Value;
				try {
				// The boxed Byte list is turned into a plain byte array; any exception raised
				// while handling one entry, such as an empty value read at index 0, skips that
				// entry only, and fields already set stay set.
				arByteOneField= Conversion.Byte2byteArray (listString.toArray ( new Byte[ listString.size() ]));
				switch (strNameField) {
				case "crc16": 
					set_Crc16Conf(arByteOneField); 
					break;
				case "paramPwdB": 
					set_paramPwdB((arByteOneField)); 
					break;
				case "paramPwdA": 
					set_paramPwdA((arByteOneField)); 
					break;
				case "lastRssi":
					this._LastRssi.set_Value(arByteOneField[0]); 
					break;
				case "nbFrameRx":
					// The bytes become a hex string that BigInteger parses in base 16, and
					// intValue keeps the low 32 bits; if the string is "1234" the counter becomes
					// 0x1234, that is 4660.
					this._NbFrameRx =  new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "nbFrameLost":
					this._NbFrameLost =  new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "nbFrameTot":
					this._NbFrameTot = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "lastNumRx":
					this._LastNumRx = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "tsNow":
					set_TsNow(Conversion.byteArrayLEToInt( arByteOneField) ); 
					break;
				case "lastError":
					set_LastError(arByteOneField); 
					break;
				case "tsLastError":
					set_TsLastError(Conversion.byteArrayLEToInt( arByteOneField)); 
					break;
				case "outStatus":
					set_OutStatus(arByteOneField); 
					break;
				case "rssiRepondant":
					this._RssiRepondant.set_Value(arByteOneField[0]); 
					break;
				case "groupId":
					set_GroupId(Conversion.byteArrayLEToInt( arByteOneField)); 
					break;
				case "groupName":
					set_GroupName(arByteOneField); 
					break;
				case "swRev":
					set_SwRev(arByteOneField); 
					break;
				case "nbFrameRxRepondant": 
					this._NbFrameRxRepondant = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "nbFrameTotRepondant" :  
					this._NbFrameTotRepondant = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "nbFrameLostRepondant": 
					this._NbFrameLostRepondant = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "lastNumRxRepondant": 
					this._LastNumRxRepondant = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				// These names are accepted without storing anything, so they do not reach the
				// default log.
				case "txPower": 
					break;
				case "txPowerRepondant": 
					break;
				case "bfPassStatus":
					
					boolean isSet;
					// Bit 7 gives the RF flag, bit 6 the BT flag, bits 3 to 5 the charge state and
					// bits 0 to 2 the battery level. For 0x8C: RF true, BT false, (0x8C & 0x38) >>
					// 3 = 1 gives CHARGING, and 0x8C & 0x07 = 4 gives BATT_100_PC.
					this._BfPassStatus = arByteOneField[0];
					this._BfPassRFStatus= (((_BfPassStatus & 0x80) >> 7) >0) ;
					this._BfPassBTStatus = (((_BfPassStatus & 0x40) >> 6) >0) ;
					
					for (BF_PASS_CHARGE_STATUS iterStat : BF_PASS_CHARGE_STATUS.values() ) {
						isSet = (  ((this._BfPassStatus & 0x38) >> 3) == iterStat.value );
						if(isSet){
							this._BfPassChargStatus = iterStat;
							break;
						}
					}
					
					for (BF_PASS_BATT_LEVEL iterLevel : BF_PASS_BATT_LEVEL.values() ) {
						isSet = (  ((this._BfPassStatus & 0x07) >> 0) == iterLevel.value );
						if(isSet){
							this._BfPassBattLevel = iterLevel;
							break;
						}
					}
					break;
				// Parsed the same way as the frame counters.
				case "bfPassDs2782_Status": 
					this._bfPassDs2782_Status = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "bfPassDs2782_RARC": 
					this._bfPassDs2782_RARC = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "bfPassDs2782_VOLT": 
					this._bfPassDs2782_VOLT = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				case "bfPassDs2782_Current": 
					this._bfPassDs2782_Current = new BigInteger(Conversion.byteArrayToString_LittleEndian (arByteOneField ), 16).intValue();
					break;
				
					
				//decor
				case "periodOnStart_m":
					 // Decor fields keep only the first byte of their value.
					 this._decorConf.periodOnStart_m = arByteOneField[0];
					break;
				case "periodOnStart_d":
					 this._decorConf.periodOnStart_d = arByteOneField[0];
					break;
				case "periodOnEnd_m":
					 this._decorConf.periodOnEnd_m = arByteOneField[0];
					break;
				case "periodOnEnd_d":
					 this._decorConf.periodOnEnd_d = arByteOneField[0];
					break;
				case "tsOnStart":
					 this._decorConf.tsOnStart = arByteOneField[0];
					break;
				case "tsOnEnd":
					 this._decorConf.tsOnEnd = arByteOneField[0];
					break;
				case "tsOffStart":
					 this._decorConf.tsOffStart = arByteOneField[0];
					break;
				case "tsOffEnd":
					 this._decorConf.tsOffEnd = arByteOneField[0];
					break;
				
				case "ncd1Start_m":
					this._decorConf.ncd1Start_m = arByteOneField[0];
					break;
				case "ncd1Start_d":
					this._decorConf.ncd1Start_d = arByteOneField[0];
					break;
				case "ncd1End_m":
					this._decorConf.ncd1End_m = arByteOneField[0];
					break;
				case "ncd1End_d":
					this._decorConf.ncd1End_d = arByteOneField[0];
					break;
				case "ncd2Start_m":
					this._decorConf.ncd2Start_m = arByteOneField[0];
					break;
				case "ncd2Start_d":
					this._decorConf.ncd2Start_d = arByteOneField[0];
					break;
				case "ncd2End_m":
					this._decorConf.ncd2End_m = arByteOneField[0];
					break;
				case "ncd2End_d":
					this._decorConf.ncd2End_d = arByteOneField[0];
					break;
				case "ncd3Start_m":
					this._decorConf.ncd3Start_m = arByteOneField[0];
					break;
				case "ncd3Start_d":
					this._decorConf.ncd3Start_d = arByteOneField[0];
					break;
				case "ncd3End_m":
					this._decorConf.ncd3End_m = arByteOneField[0];
					break;
				case "ncd3End_d":
					this._decorConf.ncd3End_d = arByteOneField[0];
					break;
					
				case "ncd4Start_m":
					this._decorConf.ncd4Start_m = arByteOneField[0];
					break;
				case "ncd4Start_d":
					this._decorConf.ncd4Start_d = arByteOneField[0];
					break;
				case "ncd4End_m":
					this._decorConf.ncd4End_m = arByteOneField[0];
					break;
				case "ncd4End_d":
					this._decorConf.ncd4End_d = arByteOneField[0];
					break;
					

				case "ar7678Cmd":
					this._ar7678Cmd = arByteOneField[0];
					break;
				case "ar7678Len":
					this._ar7678Len = arByteOneField[0];
					break;
				case "ar7678Data":
					// Same hex-then-text decoding as the group name and software revision.
					String str = Conversion.byteArrayToString(arByteOneField);  // bytes to hexa 
					this._ar7678Data = Conversion.convertHexToString(str);  // Hexa to string
					this._ar7678Data = this._ar7678Data.trim(); 
					break;
				// Unknown names are logged and the loop goes on with the next entry.
				default: 
					Log.e(TAG, "upDataInfo value "+ strNameField + " not threated!");
					break;
				}  // end switch
				} catch (Exception e) {
					// malformed field: skipped
			}
		}
		}
	}

	/**
	 * Returns the stored 16-bit error code only when tsLastError is between 0 and 3 time units
	 * before tsNow, otherwise 0. The code is little-endian from the first two bytes: with
	 * lastError {0x05, 0x01}, tsNow 1000 and tsLastError 998, the difference is 2 and the result
	 * is 0x0105 = 261. A last-error time later than tsNow gives a negative difference and returns
	 * 0.
	 */
	public int check_Error(){
        int i;
		long lseconde = get_TsNowLong() - get_TsLastErrorLong();
		if ( 0 <= lseconde   &&  (get_TsNowLong() - get_TsLastErrorLong() <= 3)){
			//convert 2 byte in 1 integer 
			i = ((get_LastError()[1] & 0xFF) << 8) + (get_LastError()[0] & 0xFF);	
			return (i);
		}
		else {		
			i = 0 ;
			return (i);
		}
	}
	
	/**
	 * Maps the decoded battery level to a drawable and a percent label, then shows both views; a
	 * level outside the cases leaves the icon id at 0 and the text empty, and logs the raw status
	 * byte.
	 */
	public void updateBatteryStatus(ImageView imvBatteryStatus, TextView mTxtVwBatLevel) {
		int iconId =0;
		String str = "";
		switch (_BfPassBattLevel) {
		case BATT_0_PC:
			iconId = R.drawable.picto_batt0;
			str = "0%";
			break;
		case BATT_25_PC:
			iconId = R.drawable.picto_batt25;
			str = "25%";
			break;
		case BATT_50_PC:
			iconId = R.drawable.picto_batt50;
			str = "50%";
			break;
		case BATT_75_PC:
			iconId = R.drawable.picto_batt75;
			str = "75%";
			break;
		case BATT_100_PC:
			iconId = R.drawable.picto_batt100;
			str = "100%";
			break;
		default:
			Log.i( TAG, "Error Battery level "+ String.format("0x%02X", this._BfPassStatus) );
			break;
		}
		imvBatteryStatus.setImageResource(iconId);
		imvBatteryStatus.setVisibility(View.VISIBLE);
		mTxtVwBatLevel.setText(str);
		mTxtVwBatLevel.setVisibility(View.VISIBLE);
	}

	public void SetSelection(Boolean isSelected){
		this.isSelected = isSelected;
	}

	public Boolean getSelection(){
		return this.isSelected;
	}	

	/**
	 * Returns this same object.
	 */
	BfCommut  get_BfCommut() {
		return  this;
	}

}

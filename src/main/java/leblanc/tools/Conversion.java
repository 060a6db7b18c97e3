/*
 * Static helpers for the frame code: slicing byte lists and arrays, finding a DataInfo by name,
 * boxing bytes, converting between bytes, hex text and little- or big-endian integers, and
 * formatting dates, day/month pairs and quarter-hour ranges. Several helpers catch exceptions, log
 * them and return whatever was built so far instead of failing.
 */
package leblanc.tools;

import android.annotation.SuppressLint;
import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import leblanc.entity.DataInfo;

@SuppressLint("SimpleDateFormat")
public class Conversion {

	private static final String TAG = Conversion.class.getSimpleName();

	/**
	 * Copies len items from startPos; if the range runs past the list, the error is logged and the
	 * items read so far are returned, e.g. a 10-item list with startPos 8 and len 4 yields 2
	 * items.
	 */
	public static  List<Byte> ExtractPartOfByteList(List<Byte> original, int startPos, int len)
	{
		List<Byte> res = new ArrayList<Byte>();

		try {
			for (int i=startPos;i<startPos+len;i++)
					res.add(original.get(i));
		} catch (Exception e) {
			Log.e(TAG,"Error ExtractPartOfByteList "+e.getMessage());
		}
		return res;	
	}

	public static  byte[] ExtractPartOfByteArray(byte[] original, int startPos, int len)
	{
		// The result always has len bytes; positions beyond the end of original stay 0 after the
		// logged error.
		byte[] res = new byte[len];

		try {
			for (int i=startPos,j=0;i<startPos+len;i++,j++)
				res[j]=original[i];
		} catch (Exception e) {
			Log.e(TAG,"Error ExtractPartOfByteArray "+e.getMessage());
		}
		return res;	
	}

	public static  DataInfo GetInfo(List<DataInfo> original,String name)
	{
		DataInfo res = null;

		// Names match ignoring case and the scan does not stop, so the last match wins; null comes
		// back when nothing matches or original is null.
		try {
			for (int i=0;i<original.size();i++)
				if (original.get(i).get_Name().equalsIgnoreCase(name))
					res=original.get(i);
		} catch (Exception e) {
			Log.e(TAG,"Error GetInfo "+e.getMessage());
		}
		return res;	
	}

	public static Byte[] byte2ByteArray(byte[] _in)
	{
		Byte[] out = new Byte[_in.length];
		for (int i = 0; i < _in.length; i++)
			out[i] = _in[i];
		return out;
	}

	public static int byteArrayLEToInt(byte[] b)
	{
		// Reads the first four bytes as a little-endian int: {0xB1, 0x68, 0xDE, 0x3A} gives
		// 0x3ADE68B1; the masks stop each byte from sign-extending.
		return b[0] & 0xFF |
				(b[1] & 0xFF) << 8 |
				(b[2] & 0xFF) << 16 |
				(b[3] & 0xFF) << 24;
	}

	public static Byte[] intToByteArrayLE(int a)
	{
		return new Byte[] {
				(byte) a,
				(byte) (a >> 8),
				(byte) (a >> 16),
				(byte) (a >> 24)
		};
	}

	public static byte[] Byte2byteArray(Byte[] _in)
	{
		byte[] out = new byte[_in.length];
		for (int i = 0; i < _in.length; i++)
			out[i] = _in[i];
		return out;
	}

	public static String convertHexToString(String hex){

		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();

		// Two hex digits at a time become one char code, e.g. "4142" gives "AB"; a trailing odd
		// digit is ignored.
		for( int i=0; i<hex.length()-1; i+=2 ){

			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char)decimal);

			temp.append(decimal);
		}

		return sb.toString();

	}

	//convert from String to hex(String)
	public static String convertStringToHex(String str){

		// Each char is written as its hex code with no zero padding, so 'A' gives "41" and a char
		// below 0x10 gives a single digit.
		char[] chars = str.toCharArray();
		StringBuffer hex = new StringBuffer();
		for(int i = 0; i < chars.length; i++){
			hex.append(Integer.toHexString(chars[i]));
		}
		return hex.toString();
	}
	
	public static byte[] BigIndianToLittle(byte[] data)
	{
		byte[] result= new byte[data.length];
		try {
			for (int i=0;i<data.length;i++)
				result[i]=data[data.length-1-i];
		} catch (Exception e) {
			Log.e(TAG,"BigIndianToLittle "+e.getMessage());
		}

		return result;
	}
	
	/***************************************************
	 * int[] = {0x12,0xAB};
	 * 
	 * return AB12
	 ***************************************************/
	public static String byteArrayToString_LittleEndian(byte[] b) 
	{
		byte[] paddedBytes = BigIndianToLittle(b);
		
		final StringBuilder result = new StringBuilder();
		for (byte paddedByte : paddedBytes)
			result.append(String.format("%02X", paddedByte));

		return result.toString();
	}
	/***************************************************
	 * int[] = {0x12,0xAB};
	 * 
	 * 
	 * return AB,12,
	 ***************************************************/
	public static String byteArrayToString_LittleEndian(byte[] b, char separator) 
	{
		byte[] paddedBytes = BigIndianToLittle(b);
		
		final StringBuilder result = new StringBuilder();
		for (byte paddedByte : paddedBytes) {
			result.append(String.format("%02X", paddedByte));
			result.append(separator);
		}
		
		return result.toString();
	}
	/***************************************************
	 * int[] = {0x12,0xAB};
	 * 
	 * return 12AB
	 ***************************************************/
	public static String byteArrayToString(byte[] b) 
	{
		final StringBuilder result = new StringBuilder();
		for (byte paddedByte : b)
			result.append(String.format("%02X", paddedByte));

		return result.toString();
	}
	/***************************************************
	 * int[] = {0x12,0xAB};
	 * 
	 * 
	 * return 12,AB,
	 ***************************************************/
	public static String byteArrayToString(byte[] b, char separator) 
	{
		final StringBuilder result = new StringBuilder();
		for (byte paddedByte : b) {
			result.append(String.format("%02X", paddedByte));
			result.append(separator);
		}
		
		return result.toString();
	}

	
	/**
	 * Hex-encodes the chars and parses that as a positive BigInteger, so "AB" gives {0x41, 0x42};
	 * BigInteger adds a leading 0 byte when the first char's top bit is set.
	 */
	public static Byte[] StringToByteArray(String c)
	{
		Byte[] buf;
		String _psdString = convertStringToHex(c);
		BigInteger bigInt = new BigInteger(_psdString,16);
		buf = byte2ByteArray(bigInt.toByteArray());
		
		return buf;
	}
	public static Byte[] StringToByteArray(String c,int arraySize)
	{
		int i;
		Byte[] buf;
		byte[] byteArray = new byte[arraySize];
		
		String _psdString = convertStringToHex(c);
		
		buf = new Byte[byteArray.length];
		
		if (!c.equals(""))
		{
			// Bytes are copied left-aligned and the rest stay 0, e.g. "AB" with size 4 gives
			// {0x41, 0x42, 0, 0}; more bytes than arraySize throws.
			byte[] tmp = (new BigInteger(_psdString,16)).toByteArray();
			for (i=0;i<tmp.length;i++)
				byteArray[i] = tmp[i];
			buf = byte2ByteArray(byteArray);
		}
		else
		{
			for (i=0;i<byteArray.length;i++)
				byteArray[i] = 0x00;
			buf = byte2ByteArray(byteArray);
		}
		return buf;
	}
		
	public static String DayMonth(byte in_Month, byte in_Day)
	{
		String ret=null;
		
		// Month 3 and day 7 give "07/03"; a day outside 0 to 31 or a month outside 0 to 12 gives
		// null.
		if ((in_Day>=0) && (in_Day<=31) && (in_Month>=0) && (in_Month<=12))
			ret= String.format("%02d", in_Day)+"/"+ String.format("%02d", in_Month);
		
		return ret;
	}

	public static String Period(String start,String end)
	{
		return start + " -> " +end;
	}

	//convert hex quarter-hour indexes (15 minutes each, 0..95) to HHhMM - HHhMM
	public static String Duration(String start,String end)
	{
		String ret=null;
		byte min_start,min_end;
		
		if (start!=null && end!=null)
		{
			
			min_start=(new BigInteger(start,16).toByteArray())[0];
			min_end=(new BigInteger(end,16).toByteArray())[0];
			
			// ret only tracks validity here: it ends non-null only when both indexes lie in 0 to
			// 95.
			if ((min_start>=0) && (min_start<=95))
				ret=start;
			
			if ((min_end>=0) && (min_end<=95) && (ret!=null))
				ret=end;
			else
				ret=null;
				
			// Hours are index >> 2 and minutes (index & 3) * 15: "25" is 37, giving 09h15, and
			// "44" is 68, giving 17h00.
			if (ret!=null)	
				ret=	String.format("%02d", (min_start >> 2))+"h"+String.format("%02d", ((min_start&0x03)*15))+" - " +
						String.format("%02d", (min_end >> 2))+"h"+String.format("%02d", ((min_end&0x03)*15));
		}
		
		return ret;
	}
	public static byte[]  HexString_toLittleEndianTabByte(String hexPwd,int size)
	{
		int i;
		byte[] tmpTab = new byte[size];
		
		/**************************
		 * 987654321 == 3ADE68B1h
		 * 
		 * b[0] = B1
		 * b[1] = 68
		 * b[2] = DE
		 * b[3] = 3A
		 **************************/
		if (hexPwd.length() <= 8){
			int value = new BigInteger(hexPwd,16).intValue();
			for (i=0;i<size;i++)
				tmpTab[i] = (byte)(value >> (i*8));
		}
		
		return tmpTab;
	}

	public static byte[]  HexString_toBigEndianTabByte(String hexPwd,int size)
	{
		int i;
		byte[] tmpTab = new byte[size];
		
		// Same value, but the lowest byte goes last: "3ADE68B1" with size 4 gives {0x3A, 0xDE,
		// 0x68, 0xB1}.
		if (hexPwd.length() <= 8){
			int value = new BigInteger(hexPwd,16).intValue();
			for (i=0;i<size;i++)
				tmpTab[size-1-i] = (byte)(value >> (i*8));
		}
		
		return tmpTab;
	}
		
	public static String  IntUnix32bTimestamp_toString(int in_UnixTimestamp)
	{
		String sDate;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Seconds are widened to long before the multiplication by 1000, which would overflow
			// an int; output is in UTC, so 0 gives "01/01/70 00:00:00".
			sDate = sdf.format(new Date((long)in_UnixTimestamp * 1000));
	
		}catch( Exception e){
			Log.e(TAG, e.getMessage());
			sDate="?";
		}
		return sDate;
	}
	
	public static long  byteArrayUnix32bTimestamp_toInt(byte[] in_UnixTimestamp)
	{
		// Reversing lets ByteBuffer's big-endian getInt read the last four input bytes as
		// little-endian; the int is sign-extended, so a set top bit gives a negative result.
		long value = ByteBuffer.wrap(BigIndianToLittle(in_UnixTimestamp)).getInt();
		return value;
	}
}

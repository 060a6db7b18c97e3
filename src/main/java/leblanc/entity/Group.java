/*
 * Models one lighting group: a hex id, a name, a password, relay and selection flags, a DecorConf
 * schedule, and the BfCommut members that report belonging to it. Members are bucketed by their
 * reported configuration CRC into the shared _ListCrc16 list, which get_ListCrc16 rebuilds on
 * every call. Set_BestDecorConfName, GetBfCommutIdWithBestConf and checkConf all read that rebuilt
 * list, so a list obtained earlier is cleared and refilled under its holder. get_Crc16Conf
 * computes the group's own CRC over its password, id, schedule and name bytes. The static methods
 * save the group as "<hex id>.xml" in app-private storage, read it back with a DOM or a pull
 * parser, edit its name in place, copy it to the public Downloads folder and attach it to a send
 * intent.
 */
package leblanc.entity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import leblanc.Maestrio.R;
import leblanc.tools.BfCommutIdComp;
import leblanc.tools.CRC16Modbus;
import leblanc.tools.Conversion;
import leblanc.tools.Pluglightools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Group  implements Serializable {
	
	private static final String TAG = Group.class.getSimpleName();
	/**
	 * Compile-time debug switch, false here.
	 */
	public static final boolean D = false ;
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a signed int; get_IdStr prints it as unsigned hex, so an id of -1 shows as
	 * "FFFFFFFF".
	 */
	private int _Id;
	private String _GroupName;
	/**
	 * Boxed flags; every constructor sets both to false, so their getters return null only if a
	 * caller passes null to a setter.
	 */
	private Boolean _Relais;
	private Boolean _Selected;
	private String _GroupPwd;

	/**
	 * This field has the same name as the instance method SendConfByMail(Context); Java keeps
	 * fields and methods in separate namespaces, so both compile.
	 */
	public static final boolean SendConfByMail = false ;

 	
	public void set_Id(int id) {
		this._Id = id;
	}
	
	/**
	 * Parses the text as base 16 and intValue keeps only the low 32 bits: "1A" gives 26, and
	 * "FFFFFFFF" gives -1, which get_IdStr turns back into "FFFFFFFF". Text that is not hex throws
	 * NumberFormatException.
	 */
	public void set_Id(String id) {
		BigInteger bi = new BigInteger( id, 16);
		this._Id =  bi.intValue();
	}
	
	public int get_Id() {
		return this._Id;
	}
	
	public String get_IdStr() {
		// Upper-case hex with no padding or prefix, e.g. 26 gives "1A"; the same string is the
		// base of the XML file name used by the static methods.
		return String.format("%X",this._Id);
	}
	
	public void set_GroupName(String groupName) {
		this._GroupName = groupName;
	}
	
	public void set_GroupName(byte[] v_groupName) {
		// The bytes are turned into a hex string, then decoded back to text
		String hex_name = Conversion.byteArrayToString(v_groupName);
		String  cleared_name = Conversion.convertHexToString(hex_name);
		// trim() drops leading and trailing characters at or below U+0020, so any space or NUL
		// fill in the decoded text is removed as well.
		cleared_name = cleared_name.trim();
		this._GroupName = cleared_name;
	}
	
	public String get_GroupName() {
		// Throws NullPointerException if the name was set to null; every constructor sets a
		// non-null name.
		return this._GroupName.trim();
	}
	
	public byte[] get_GroupNameTabByte(){
		// Starts as 25 zero bytes, which are returned unchanged, with an error logged, when the
		// name is null.
		byte[] Groupname = new byte[25];
		if(this._GroupName != null)
		{
            // The same width 25 is handed to StringToByteArray, so the name bytes in the CRC frame
            // use that width.
            Groupname = Conversion.Byte2byteArray(Conversion.StringToByteArray(this._GroupName,25));
		}else{
			Log.e(TAG,"Err get_GroupNameTabByte _GroupName is null");
		}
		return Groupname;
	}
	
	public void set_GroupPwd(String groupPwd) {
		this._GroupPwd = groupPwd;
	}
	
	public void set_GroupPwd(byte[] v_groupPwd) {
		// The bytes are turned into a hex string, then decoded back to text
		String hex_Pwd = Conversion.byteArrayToString(v_groupPwd);
		String cleared_Pwd = Conversion.convertHexToString(hex_Pwd);
		// Same trimming as the name: space or NUL fill around the decoded password is dropped.
		cleared_Pwd = cleared_Pwd.trim();
		this._GroupPwd = cleared_Pwd;
	}
	
	public String get_GroupPwd() {
		// Throws NullPointerException if the password was set to null; the constructors set "" or
		// "-".
		return this._GroupPwd.trim();
	}
	
	public byte[] get_GroupPwdTabByte(){
        // Four-byte counterpart for the password, with the same null handling as the name.
        byte[] pwd = new byte[4];
        if(this._GroupPwd != null)
		{
			pwd = Conversion.Byte2byteArray(Conversion.StringToByteArray(this._GroupPwd,4));
		}else{
			Log.e(TAG,"Err get_GroupPwdTabByte _GroupPwd is null") ;
		}
		return 	pwd;
	}
	
	public void set_Relais(Boolean relais) {
		_Relais = relais;
	}
	
    public Boolean get_Relais() {
		return _Relais;
	}
	
	/**
	 * Member list; set_ListBfCommut stores the caller's list itself, while UpdateListBfCommut and
	 * DeleteBfCommut edit it in place.
	 */
	private List<BfCommut> _ListBfCommut ;
	public List<BfCommut> get_ListBfCommut(){
		return _ListBfCommut;
	}
	
	public void set_ListBfCommut(List<BfCommut> lst ){
		_ListBfCommut = lst ;
	}
	
	/**
	 * Reused result list: cleared at the start of every get_ListCrc16 call, so its contents always
	 * reflect the members at the time of the last call.
	 */
	private List<Crc16Conf> _ListCrc16 ;
	public List<Crc16Conf> get_ListCrc16(){
		// Rebuilt from scratch, so members removed since the last call disappear. Example: members
		// whose CRCs are A, B, A give two entries, the first holding members one and three.
		_ListCrc16.clear();
		Crc16Conf elem = null ;
		for (BfCommut item : _ListBfCommut){
			boolean trouve = false ; 
			for (int i =0; i<_ListCrc16.size();i++){
				// Arrays.equals compares byte contents, so two members whose distinct arrays hold
				// the same CRC land in the same entry.
				trouve = Arrays.equals(_ListCrc16.get(i).get_Crc16(),item.get_Crc16Conf());
				if ( trouve ){
					_ListCrc16.get(i).AddBfCommut(item);
					break ;
				}
			}
			if (! trouve ){
				// A new CRC value gets its own entry, built from and then given this member; later
				// members with the same CRC join it through the inner loop.
				elem = new Crc16Conf(item);
				elem.AddBfCommut(item); 
				_ListCrc16.add(elem );
			}
		}
		
		return _ListCrc16;
	}
	
	private List<String> _ListName ;
	/**
	 * Distinct member group names in first-seen order, e.g. "Hall", "Hall", "Yard" gives ["Hall",
	 * "Yard"]; like _ListCrc16, the same list object is cleared and refilled on each call.
	 */
	public List<String> get_ListName(){
		_ListName.clear();
		for (BfCommut item : _ListBfCommut){
			if (! _ListName.contains(item.get_GroupName()) ){
				_ListName.add(item.get_GroupName()); 
			}
		}
		
		return _ListName;
	}
	
	public void set_Selected(Boolean selected){
		this._Selected = selected;
	}
	  
	public Boolean get_Selected(){
		return this._Selected;
	}
	
    private DecorConf _DecorConf;
    public void set_DecorConf(DecorConf dc){
    	_DecorConf = dc;
	}
    
    /**
     * Adopts the schedule and name of the most common configuration. The >= test sends ties to the
     * later entry: counts 2, 3, 3 pick the third. For the winning entry, the member whose id
     * equals its first id supplies DecorConf and name; if no member matches, or the group has no
     * members, the current values stay. Earlier non-decreasing entries are applied on the way but
     * are overwritten by the final one.
     */
    public void Set_BestDecorConfName (){
    	List<Crc16Conf> ListCrc16 = this.get_ListCrc16(); 
    	int NbOccMax = 0 ;
    	for (Crc16Conf cur : ListCrc16)
    	{
    		int id = cur.get_FirstBf_CommutId();
    		// NbOccMax only grows, so the last entry assigned is the last one holding the maximum
    		// count.
    		if (cur.get_NbOcc() >= NbOccMax){ 
       			NbOccMax = cur.get_NbOcc();
        		// search Bf_Commut with related FirstBf_CommutId to get Decor_Conf
	    		for (BfCommut bfc : this._ListBfCommut){
	    			if ( id == bfc.get_Id()){
	    				this._DecorConf = bfc.get_DecorConf() ;
	    				this.set_GroupName(bfc.get_GroupName());
	    				break;
	    			}
	    		}
     		}
    	}
   	}
    
    public DecorConf get_DecorConf(){
		return _DecorConf;
	}
    
    /**
     * Raw parameter blocks, stored by reference with no copy or length check.
     */
    private  byte[] _ParamA;
	public void set_ParamA(byte[] ParamA) {
		this._ParamA = ParamA;
	}
	public byte[] get_ParamA() {
		return this._ParamA;
	}
	  private  byte[] _ParamB;
	public void set_ParamB(byte[] ParamB) {
		this._ParamB = ParamB;
	}
	public byte[] get_ParamB() {
		return this._ParamB;
	}
	
	private byte [] _Crc16Conf;
	
	/**
	 * The frame is, in order: the four password bytes, the id from intToByteArrayLE, 24 schedule
	 * bytes when a DecorConf is set, then the 25 name bytes; CRC16Modbus runs over it. Any change
	 * to password, id, schedule or name changes the result, and a fresh array is allocated on each
	 * call.
	 */
	public byte[] get_Crc16Conf(){ 
		_Crc16Conf = new byte[2] ;
		ArrayList<Byte> aTrame = new ArrayList<>() ; 
        aTrame.addAll(Arrays.asList(Conversion.byte2ByteArray(this.get_GroupPwdTabByte())));	
		aTrame.addAll(Arrays.asList(Conversion.intToByteArrayLE(this.get_Id() )));
		// The schedule fields are appended in a fixed order; reordering or adding them changes
		// every CRC this method produces.
		if ( this._DecorConf !=null){
	        aTrame.add(this._DecorConf.periodOnStart_m);
	        aTrame.add(this._DecorConf.periodOnStart_d);
	        aTrame.add(this._DecorConf.periodOnEnd_m);
	        aTrame.add(this._DecorConf.periodOnEnd_d);
	        aTrame.add(this._DecorConf.tsOnStart);
	        aTrame.add(this._DecorConf.tsOnEnd);
	        aTrame.add(this._DecorConf.tsOffStart);
	        aTrame.add(this._DecorConf.tsOffEnd);
	        aTrame.add(this._DecorConf.ncd1Start_m);
	        aTrame.add(this._DecorConf.ncd1Start_d);
	        aTrame.add(this._DecorConf.ncd1End_m);
	        aTrame.add(this._DecorConf.ncd1End_d);
	        aTrame.add(this._DecorConf.ncd2Start_m);
	        aTrame.add(this._DecorConf.ncd2Start_d);
	        aTrame.add(this._DecorConf.ncd2End_m);
	        aTrame.add(this._DecorConf.ncd2End_d);
	        aTrame.add(this._DecorConf.ncd3Start_m);
	        aTrame.add(this._DecorConf.ncd3Start_d);
	        aTrame.add(this._DecorConf.ncd3End_m);
	        aTrame.add(this._DecorConf.ncd3End_d);
	        aTrame.add(this._DecorConf.ncd4Start_m);
	        aTrame.add(this._DecorConf.ncd4Start_d);
	        aTrame.add(this._DecorConf.ncd4End_m);
	        aTrame.add(this._DecorConf.ncd4End_d);
 		}
        aTrame.addAll(Arrays.asList(Conversion.byte2ByteArray(this.get_GroupNameTabByte())));
        int Crc16 = CRC16Modbus.getCrc16(aTrame);
        // Stored low byte first: a CRC of 0x1234 becomes {0x34, 0x12}.
        this._Crc16Conf[0] = (byte) (Crc16 & 0xFF); 
        this._Crc16Conf[1] = (byte) ((Crc16 >> 8) & 0xFF);
		
		return this._Crc16Conf ;
	}

	/**
	 * Hex text of the two CRC bytes, produced by the little-endian converter from a freshly
	 * computed CRC.
	 */
	public String get_Crc16ConfStr(){
		return 	Conversion.byteArrayToString_LittleEndian(this.get_Crc16Conf());
	}
	
	/**
	 * The "empty" group: broadcast id, blank name and password, DecorConf(false). isGroupNull
	 * compares against exactly this state, so changing these defaults changes which groups count
	 * as null and which files readConfig_Xml deletes.
	 */
	public Group(){
		this.set_Id(Globals.AddrBraodCast);
		this.set_GroupName("");
		this.set_Relais(false);
		this.set_Selected(false);
		this.set_GroupPwd("");
		this._ListBfCommut = new ArrayList<>();
		this._ListCrc16 = new ArrayList<>();
		this._ListName = new ArrayList<>();
		this.set_DecorConf(new DecorConf(false));		
	}

	/**
	 * Same defaults as the no-argument constructor; the flag is passed on to the DecorConf
	 * constructor.
	 */
	public Group(boolean initDecorconf ){
		this.set_Id(Globals.AddrBraodCast);
		this.set_GroupName("");
		this.set_Relais(false);
		this.set_Selected(false);
		this.set_GroupPwd("");
		this._ListBfCommut = new ArrayList<>();
		this._ListCrc16 = new ArrayList<>();
		this._ListName = new ArrayList<>();
		this.set_DecorConf(new DecorConf(initDecorconf));
		
	}
	
	/**
	 * Uses password "-" rather than "", so such a group never matches the default-group test in
	 * isGroupNull and is null there only when its id is 0. The member list is a new list holding
	 * the caller's BfCommut objects; null gives an empty list.
	 */
	public Group(int intGroup, String groupName, List<BfCommut> listBfCommut){
		this.set_Id(intGroup);
		this.set_GroupName(groupName);
		this.set_Relais(false);
		this.set_Selected(false);
		this.set_GroupPwd("-");
		this._ListBfCommut = listBfCommut != null ? new ArrayList<>(listBfCommut) : new ArrayList<BfCommut>();
		this._ListCrc16 = new ArrayList<>();
		this._ListName = new ArrayList<>();
		this.set_DecorConf(new DecorConf());
	}
	

	/**
	 * Same as the int constructor, with the id parsed from hex text by set_Id(String), so "1A"
	 * gives 26.
	 */
	public Group(String hexIdGroup, String groupName, List<BfCommut> listBfCommut){
		this.set_Id(hexIdGroup);
		this.set_GroupName(groupName);
		this.set_Relais(false);
		this.set_Selected(false);
		this.set_GroupPwd("-");
		this._ListBfCommut = listBfCommut != null ? new ArrayList<>(listBfCommut) : new ArrayList<BfCommut>();
		this._ListCrc16 = new ArrayList<>();
		this._ListName = new ArrayList<>();
		this.set_DecorConf(new DecorConf());
	}
	
	/**
	 * Linear search by id; returns the first match, or null with an error logged.
	 */
	public BfCommut GetBfCommutById(int BfCommutId){ 
		BfCommut MyBfCommut  = null ; 
		for ( BfCommut BfCourant : this._ListBfCommut) {
			if ( BfCourant.get_Id() == BfCommutId) {
				MyBfCommut = BfCourant ;
				break;
			}
		} 
		if ( MyBfCommut == null ){
			Log.e(TAG, "No BF_Commut in group with id ".concat(String.valueOf(BfCommutId)));
		}
		return MyBfCommut ; 
	}
	
	/**
	 * Applies one member's fresh report. Id 0 is ignored. A member now claiming another group id
	 * is removed from this group by id. Otherwise an existing member with that id takes the new
	 * info list through upDataInfo, so the stored object is kept, and an unknown member is
	 * appended and the list re-sorted with BfCommutIdComp.
	 */
	public void UpdateListBfCommut(BfCommut MyBf_Commut) { 
		if ( MyBf_Commut.get_Id() == 0 ) { 
			return ;
		}
		// Test to see if   MyBf_Commut exist in the group (clean old ref.)  
		if ( MyBf_Commut.get_GroupId() != this.get_Id()   ) { 
			DeleteBfCommut( MyBf_Commut) ;
			return ; 
		}
		boolean trouve = false ; 
		// trouve is reset on every pass and the loop breaks on the first match, so after the loop
		// it is true only when a member with that id exists.
		for (int i =0; i<_ListBfCommut.size();i++){
		    	if ( _ListBfCommut.get(i).get_Id() == MyBf_Commut.get_Id()) { 
		           trouve = true;		
		    	}else{
		           trouve = false;		
		    	}
				if (trouve ){
					_ListBfCommut.get(i).upDataInfo(MyBf_Commut.get_listInfo());
					break ;
				}
			}
			if (! trouve ){
				_ListBfCommut.add(MyBf_Commut);
		        // Sort the list 
				if ( 1 < this._ListBfCommut.size()) {
		            Collections.sort(this._ListBfCommut, new BfCommutIdComp());
				}
			}	
       }

    /**
     * Same selection as Set_BestDecorConfName, ties going to the later entry, but it only returns
     * the winning entry's first member id; 0 when the group has no members, since the CRC list is
     * then empty.
     */
    public int GetBfCommutIdWithBestConf(){ 
    	List<Crc16Conf> ListCrc16 = this.get_ListCrc16(); 
    	int NbOccMax = 0 ;
    	int bestFirstId = 0 ;
    	for (Crc16Conf cur : ListCrc16)
    	{
    		if (cur.get_NbOcc() >= NbOccMax){ 
       			NbOccMax = cur.get_NbOcc();
       			bestFirstId = cur.get_FirstBf_CommutId();
       		}
    	}
    	Log.i(TAG,"GetBfCommutWithBestConf "+bestFirstId );
    	return bestFirstId;
   	}

    /**
     * Resets the retry counter of every current member.
     */
    public void RAZCompteurReapet(){
    	for (BfCommut item : this.get_ListBfCommut()){
    		 item.reset_NbTxTry();
    	}
    }
    
    
    /**
     * Removes the first member with the same id and stops; nothing happens when none matches.
     */
    public void DeleteBfCommut(BfCommut MyBf_Commut){
		for (int i =0; i<_ListBfCommut.size();i++){
			if ( MyBf_Commut.get_Id() == this._ListBfCommut.get(i).get_Id()){
		           _ListBfCommut.remove(i);		
		           break ;
			}
        }
    }    
       
    
	/**
	 * Returns false as soon as members report more than one configuration CRC. The dialog is shown
	 * without waiting, so the return value does not depend on the user's answer. More than one
	 * distinct name selects the name-mismatch dialog leading to ModificationgroupActivity;
	 * otherwise the configuration dialog leads to ConfigurationgroupActivity. Both branches
	 * rebuild the shared CRC and name lists.
	 */
	public boolean checkConf(final Context context,final Handler mHandler){
		boolean IsOK  ;
		IsOK = true;
		if ( this.get_ListCrc16().size() > 1){
			IsOK = false;
			List<String> aNames = this.get_ListName();
			if ( aNames.size() > 1){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.title_popup);
				builder.setMessage(R.string.err_bad_group_name)
               	.setCancelable(false)
               	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
               		public void onClick(DialogInterface dialog, int id) {
               			// When Sessionvar is false the password screen opens first, with the
               			// intended screen passed as the last argument.
               			if ( Globals.Sessionvar ){
               				Pluglightools.changeview(mHandler,context,"ModificationgroupActivity",TAG,null);
						}
	    				else {
		    				Pluglightools.changeview(mHandler,context,"PwdRequestActivity",TAG,"ModificationgroupActivity"); 
	    				}               				
               		}
           	    })
           	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
           		   // "No" only closes the dialog.
           		   public void onClick(DialogInterface dialog, int id) {
           			}
            	});
				AlertDialog alert = builder.create();
           		alert.show();												
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.title_popup);
				builder.setMessage(R.string.err_bad_conf)
              	.setCancelable(false)
               	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
               		public void onClick(DialogInterface dialog, int id) {
               			// Same session test as the name dialog, here routing to the configuration
               			// screen.
               			if ( Globals.Sessionvar ){
               				Pluglightools.changeview(mHandler,context,"ConfigurationgroupActivity",TAG,null);
               			}
               			else {
               				Pluglightools.changeview(mHandler,context,"PwdRequestActivity",TAG,"ConfigurationgroupActivity"); 
               			}
               		}
           	    }) 
           	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
           		   public void onClick(DialogInterface dialog, int id) {
           			}
            	});
            	AlertDialog alert = builder.create();
           		alert.show();
			}
		}
		return IsOK ;
	}
	
	/**
	 * Id 26 and name "Hall" give "1A - Hall"; throws if the name is null.
	 */
	public String toString() {
		return this.get_IdStr().concat(" - ").concat(this.get_GroupName());
	}
	
	
	public boolean isGroupNull(){
		// A fresh default Group is built on each call to read the defaults it is compared with.
		Group lgp = new Group();
        // && binds tighter than ||, so the group counts as null when id, name and password all
        // equal the defaults, or when its id is 0 whatever the rest holds.
        if (this.get_Id() == lgp.get_Id() && this.get_GroupName().equals(lgp.get_GroupName()) && this.get_GroupPwd().equals(lgp.get_GroupPwd()) || this.get_Id() == 0) {
			return true;	
		}
		return false;
	}
	

    /**
     * DOM reader for a file in the app files dir. Without an Id attribute on the root, the file is
     * deleted and the default group returned. Otherwise each schedule value comes from the first
     * element with that tag, wherever it is nested, parsed as hex and narrowed to a byte: "FF"
     * gives 255, then (byte) -1. Any exception, such as a missing file or a missing tag making
     * item(0) null, is logged and the group filled so far is returned.
     */
    public static Group ReadGroup_from_Conf_File (String aFilename,Context context) {
	    Group group = new Group();
	    
		try {
     
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		    
		    File storageDir = context.getFilesDir(); 
		    File Myfile = new File(storageDir ,aFilename); 
		    Document doc = documentBuilder.parse(Myfile);
            //optional, but recommended
		    doc.getDocumentElement().normalize();
		    String strValue ;
	 	    if ( doc.getDocumentElement().hasAttribute("Id") ) {
	 	    	group.set_Id(doc.getDocumentElement().getAttribute("Id"));
	 	    	if ( doc.getDocumentElement().getAttribute("Name") != null ) {
	 	    	 	group.set_GroupName(doc.getDocumentElement().getAttribute("Name"));
	 	    	}	
			    if ( doc.getDocumentElement().getAttribute("Pwd") != null ) {
			    	group.set_GroupPwd(doc.getDocumentElement().getAttribute("Pwd"));
			    }
				
				if ( doc.getElementsByTagName("periodOnStart_m") != null ) {
					strValue = doc.getElementsByTagName("periodOnStart_m").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.periodOnStart_m = (byte) Integer.parseInt(strValue,16) ;
				}
		 	    if ( doc.getElementsByTagName("periodOnStart_d") != null ) {
		 	    	strValue = doc.getElementsByTagName("periodOnStart_d").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.periodOnStart_d = (byte) Integer.parseInt(strValue,16) ;
		 	        }										
				if ( doc.getElementsByTagName("periodOnEnd_m") != null ) {
					strValue = doc.getElementsByTagName("periodOnEnd_m").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.periodOnEnd_m = (byte) Integer.parseInt(strValue,16) ;
				}
		 	    if ( doc.getElementsByTagName("periodOnEnd_d") != null ) {
		 	    	strValue = doc.getElementsByTagName("periodOnEnd_d").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.periodOnEnd_d = (byte) Integer.parseInt(strValue,16);
		 	        }
		 	    if ( doc.getElementsByTagName("tsOnStart") != null ) {
		 	    	strValue = doc.getElementsByTagName("tsOnStart").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.tsOnStart = (byte) Integer.parseInt(strValue,16);
		 	        }
		 	    if ( doc.getElementsByTagName("tsOnEnd") != null ) {
		 	    	strValue = doc.getElementsByTagName("tsOnEnd").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.tsOnEnd = (byte) Integer.parseInt(strValue,16);
		 	        }
		 	    if ( doc.getElementsByTagName("tsOffStart") != null ) {
		 	    	strValue = doc.getElementsByTagName("tsOffStart").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.tsOffStart = (byte) Integer.parseInt(strValue,16);
		 	        }
		 	    if ( doc.getElementsByTagName("tsOffEnd") != null ) {
		 	    	strValue = doc.getElementsByTagName("tsOffEnd").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.tsOffEnd = (byte) Integer.parseInt(strValue,16);
		 	        }
			    if ( doc.getElementsByTagName("ncd1Start_m") != null ) {
			    	strValue = doc.getElementsByTagName("ncd1Start_m").item(0).getChildNodes().item(0).getNodeValue();
				    group._DecorConf.ncd1Start_m = (byte) Integer.parseInt(strValue,16);
			        }
			    if ( doc.getElementsByTagName("ncd1Start_d") != null ) {
			    	 strValue = doc.getElementsByTagName("ncd1Start_d").item(0).getChildNodes().item(0).getNodeValue();
				     group._DecorConf.ncd1Start_d = (byte) Integer.parseInt(strValue,16);
				       }
			    if ( doc.getElementsByTagName("ncd1End_m") != null ) {
			    	strValue = doc.getElementsByTagName("ncd1End_m").item(0).getChildNodes().item(0).getNodeValue();
				    group._DecorConf.ncd1End_m = (byte) Integer.parseInt(strValue,16);
			        }
			    if ( doc.getElementsByTagName("ncd1End_d") != null ) {
			    	strValue = doc.getElementsByTagName("ncd1End_d").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.ncd1End_d = (byte) Integer.parseInt(strValue,16);
			         }
			    if ( doc.getElementsByTagName("ncd2Start_m") != null ) {
			    	strValue = doc.getElementsByTagName("ncd2Start_m").item(0).getChildNodes().item(0).getNodeValue();
	                group._DecorConf.ncd2Start_m = (byte) Integer.parseInt(strValue,16);
				  }
			    if ( doc.getElementsByTagName("ncd2Start_d") != null ) {
			    	strValue = doc.getElementsByTagName("ncd2Start_d").item(0).getChildNodes().item(0).getNodeValue() ;
			   	    group._DecorConf.ncd2Start_d = (byte) Integer.parseInt(strValue,16);
				   }
			    if ( doc.getElementsByTagName("ncd2End_m") != null ) {
				 	strValue = doc.getElementsByTagName("ncd2End_m").item(0).getChildNodes().item(0).getNodeValue();
				    group._DecorConf.ncd2End_m = (byte) Integer.parseInt(strValue,16);
				  }	              
			    if ( doc.getElementsByTagName("ncd2End_d") != null ) {
			    	strValue = doc.getElementsByTagName("ncd2End_d").item(0).getChildNodes().item(0).getNodeValue();
			        group._DecorConf.ncd2End_d = (byte) Integer.parseInt(strValue,16);
			        }               
			    if ( doc.getElementsByTagName("ncd3Start_m") != null ) {
			    	strValue = doc.getElementsByTagName("ncd3Start_m").item(0).getChildNodes().item(0).getNodeValue();
			        group._DecorConf.ncd3Start_m = (byte) Integer.parseInt(strValue,16) ;
			        }
			    if ( doc.getElementsByTagName("ncd3Start_d") != null ) {
				    strValue = doc.getElementsByTagName("ncd3Start_d").item(0).getChildNodes().item(0).getNodeValue();
				    group._DecorConf.ncd3Start_d = (byte) Integer.parseInt(strValue,16) ;
				    }
			    if ( doc.getElementsByTagName("ncd3End_m") != null ) {
			    	strValue = doc.getElementsByTagName("ncd3End_m").item(0).getChildNodes().item(0).getNodeValue() ;
			        group._DecorConf.ncd3End_m = (byte) Integer.parseInt(strValue,16) ;
				    }	              
			    if ( doc.getElementsByTagName("ncd3End_d") != null ) {
				 	strValue = doc.getElementsByTagName("ncd3End_d").item(0).getChildNodes().item(0).getNodeValue();
					group._DecorConf.ncd3End_d = (byte) Integer.parseInt(strValue,16);
					}               
					if ( doc.getElementsByTagName("ncd4Start_m") != null ) {
						  strValue = doc.getElementsByTagName("ncd4Start_m").item(0).getChildNodes().item(0).getNodeValue();
						  group._DecorConf.ncd4Start_m = (byte) Integer.parseInt(strValue,16) ;
							}	   
					if ( doc.getElementsByTagName("ncd4Start_d") != null ) {
						strValue = doc.getElementsByTagName("ncd4Start_d").item(0).getChildNodes().item(0).getNodeValue();
						group._DecorConf.ncd4Start_d = (byte) Integer.parseInt(strValue,16) ;
						}	   
					if ( doc.getElementsByTagName("ncd4End_m") != null ) {
					    strValue = doc.getElementsByTagName("ncd4End_m").item(0).getChildNodes().item(0).getNodeValue();
					    group._DecorConf.ncd4End_m = (byte) Integer.parseInt(strValue,16) ;
						}						              
					if ( doc.getElementsByTagName("ncd4End_d") != null ) {
						 	strValue = doc.getElementsByTagName("ncd4End_d").item(0).getChildNodes().item(0).getNodeValue();
							group._DecorConf.ncd4End_d = (byte) Integer.parseInt(strValue,16);
							}                          
	 	    }else{
	 	    	// Here aFilename already carries its extension, so it is passed with withxml true.
	 	    	deleteConfigXml(aFilename,context,true);
	 	    }	 			
		} catch (Exception e) {
			Log.e(TAG, "Erreur lecture file ".concat(aFilename));
		    e.printStackTrace();
	    }
		return group ;
		
	}
    
	
	
		/**
		 * Pull-parser reader; the context must be an Activity because of the cast. The whole file
		 * is read into a String, then values are assigned at each leaf's end tag from the latest
		 * text event. A result that isGroupNull judges empty has its file deleted, and the group
		 * is returned either way. Parser and I/O errors are logged, not rethrown; a value that is
		 * not hex raises NumberFormatException, which is not caught here.
		 */
		public static Group readConfig_Xml(String fileName,Context context) throws XmlPullParserException, IOException {
		  String xmlString = "";
		  Group group = new Group() ; 
		  try {
			  // open the file for reading
			  FileInputStream fis = ((Activity) context).openFileInput(fileName); 
			  int ch;
			  // Each byte read becomes one char, so only single-byte characters come through
			  // unchanged.
			  while ((ch = fis.read()) != -1) {
			  xmlString = xmlString.concat(Character.toString((char)ch));
			  }

			  // close the file
			  fis.close();
			  
			  String strValue = "";
			  String strTag ;
			  StringReader sr = new StringReader(xmlString);

			  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			  factory.setNamespaceAware(true);

			  XmlPullParser xpp = factory.newPullParser();
			  xpp.setInput(sr);
			  int eventType = xpp.getEventType() ;
			  // Decoupage du fichier XML
			  while (eventType != XmlPullParser.END_DOCUMENT)
			    {   
			       // getName is null for text and document events; tagname is only switched on
			       // under START_TAG, where it is set, because a switch on a null String throws
			       // NullPointerException.
			       String tagname = xpp.getName();
				   switch (eventType) {
				   case XmlPullParser.START_DOCUMENT:
			    	   break;
				   case XmlPullParser.START_TAG:
					   // Only the root's attributes hold data at this stage; section tags carry
					   // none.
					   switch (tagname) {
					   case "GROUP" :
			                int attrCount = xpp.getAttributeCount() ;
			                for (int i=0; i<attrCount; i++) {
		     	             switch ( xpp.getAttributeName(i) ) {
		    	             case "Id" :
		    	                          group.set_Id(xpp.getAttributeValue(i));
		    	                         break;
		     	             case "Name" :
		     	                           group.set_GroupName(xpp.getAttributeValue(i));
	    	                      	       break;
		      	             case "Pwd" :
                                          group.set_GroupPwd(xpp.getAttributeValue(i));
   	                                      break;
		  	                 default:
		  	                    	 Log.e(TAG,"Error AttributeName "+xpp.getAttributeName(i)+ " not treated");
		  	                			 			    				 
		     	             }		    				 
			  			    }
                           break;
					   case "PeriodeON" :
					   case "Excep1" :
					   case "Excep2" :
					   case "Excep3" :
					   case "Excep4" :
					   case "TsOFF" :
					   case "TsON" :
			               break;
					   default:
						   break;
					   }
					   break;
				   case XmlPullParser.TEXT:
			            // Holds the last text seen, including whitespace between tags; leaf end
			            // tags consume it right away and container end tags ignore it.
			            strValue = xpp.getText();
				    	   break;
				  case XmlPullParser.END_TAG:
		    	       strTag = xpp.getName();
		    		    switch ( strTag ) { 
		      	             case "GROUP" : 
		      	            	  break;	 
			    	        // Text "0C" stores 12; the same hex parse and byte narrowing applies
			    	        // to every leaf below.
			    	        case "periodOnStart_m" : group._DecorConf.periodOnStart_m = (byte) Integer.parseInt(strValue,16) ;
		     	                     break;
			    	        case "periodOnStart_d" : group._DecorConf.periodOnStart_d = (byte) Integer.parseInt(strValue,16);
			    	                  break;
			    	        case "periodOnEnd_m" : group._DecorConf.periodOnEnd_m = (byte) Integer.parseInt(strValue,16) ;
		     	                     break;
			    	        case "periodOnEnd_d" : group._DecorConf.periodOnEnd_d = (byte) Integer.parseInt(strValue,16);
			    	                  break;
			    	        case "tsOnStart" : group._DecorConf.tsOnStart = (byte) Integer.parseInt(strValue,16);
			    	                  break;
			    	        case "tsOnEnd" : group._DecorConf.tsOnEnd = (byte) Integer.parseInt(strValue,16);
			    	                  break;
			    	        case "tsOffStart" : group._DecorConf.tsOffStart = (byte) Integer.parseInt(strValue,16);
			    	                  break;
			    	        case "tsOffEnd" : group._DecorConf.tsOffEnd = (byte) Integer.parseInt(strValue,16);
				       	             break;
			  	            case "ncd1Start_m" : group._DecorConf.ncd1Start_m = (byte) Integer.parseInt(strValue,16);
			  	                  break;
			  	            case "ncd1Start_d" : group._DecorConf.ncd1Start_d = (byte) Integer.parseInt(strValue,16);
				                 break;
				            case "ncd1End_m" : group._DecorConf.ncd1End_m = (byte) Integer.parseInt(strValue,16);
			  	                  break;
			  	            case "ncd1End_d" : group._DecorConf.ncd1End_d = (byte) Integer.parseInt(strValue,16);
				                 break;
			  	            case "ncd2Start_m" : group._DecorConf.ncd2Start_m = (byte) Integer.parseInt(strValue,16);
			  	                  break;
				            case "ncd2Start_d" : group._DecorConf.ncd2Start_d = (byte) Integer.parseInt(strValue,16);
				                 break;
				            case "ncd2End_m" : group._DecorConf.ncd2End_m = (byte) Integer.parseInt(strValue,16);
			  	                  break;
				            case "ncd2End_d" : group._DecorConf.ncd2End_d = (byte) Integer.parseInt(strValue,16);
				                 break;
			      	  	     case "ncd3Start_m" : group._DecorConf.ncd3Start_m = (byte) Integer.parseInt(strValue,16) ;
      	                          break;
			      	  	     case "ncd3Start_d" : group._DecorConf.ncd3Start_d = (byte) Integer.parseInt(strValue,16) ;
      	                          break;
			      	  	     case "ncd3End_m" : group._DecorConf.ncd3End_m = (byte) Integer.parseInt(strValue,16);	 
      	                          break;
			      	  	     case "ncd3End_d" : group._DecorConf.ncd3End_d = (byte) Integer.parseInt(strValue,16);
      	                          break;
			      	  	     case "ncd4Start_m" : group._DecorConf.ncd4Start_m = (byte) Integer.parseInt(strValue,16) ;
      	                          break;
			      	  	     case "ncd4Start_d" : group._DecorConf.ncd4Start_d = (byte) Integer.parseInt(strValue,16) ;
      	                          break;
			      	  	     case "ncd4End_m" : group._DecorConf.ncd4End_m = (byte) Integer.parseInt(strValue,16);	 
      	                          break;
			      	  	     case "ncd4End_d" : group._DecorConf.ncd4End_d = (byte) Integer.parseInt(strValue,16);
      	                          break;
		    		  	    case "PeriodeON" :
		    		  	    case "Excep1" :
			  	            case "Excep2" :
				            case "Excep3" :
				            case "Excep4" :
				            case "TsOFF" :
				            case "TsON" :
		    		  	    	break;
		  	                 default:
		  	                	 // Unknown tags are logged with the pending text and otherwise
		  	                	 // skipped.
		  	                	 Log.e(TAG,"Error Tagname "+strTag+ " not treated "+strValue);
		  	                	break;
		    				 			
		    		}
		    		    break;
	     	             
					case XmlPullParser.END_DOCUMENT:
			    	   break;
	    			default :  
	    			  	             Log.e(TAG,"Error eventType "+eventType+ " not treated "+strValue);
	    		}
		    	  // next() reports start tags, end tags, text and the document end; the loop stops
		    	  // at END_DOCUMENT.
		    	  eventType = xpp.next() ;	
		    }      // end while

		  } catch (XmlPullParserException   e ) {
		      Log.e(TAG, "readConfig_Xml IOException "+e.getMessage());
   		  } catch ( IOException e) {
   			 Log.e(TAG, "readConfig_Xml IOException "+e.getMessage());
		  } 
		  
		  // Files that decode to the default group are removed so they are not read again.
		  if ( !group.isGroupNull() ) {
		     return group ;
		  } else {
			  deleteConfigXml(fileName,context,true);
			  return group ;
		  }
		  
		}

		/**
		 * With withxml true the name already has its extension; with false ".xml" is appended, so
		 * "1A" becomes "1A.xml". Returns true only if File.delete succeeded, so a missing file
		 * gives false. The context must be an Activity.
		 */
		public static boolean deleteConfigXml (String aFileName, Context context,boolean withxml ) {
		    boolean result = false;  //default
		    File storageDir = ((Activity) context).getFilesDir(); 
            String filepath ;
		  
		    if ( withxml ){
		    	filepath = aFileName ;
		    }else {
		    	filepath = aFileName + ".xml";
		    }
		    File myfile = new File(storageDir ,filepath); 
		  if (myfile.delete()) {
	         result = true;
		 }
		  return result;
        }


    /**
     * Writes the group as "<hex id>.xml" into private storage, replacing any existing file, then
     * copies it to the public Downloads folder when external storage is mounted writable. The
     * GROUP root carries Name, Id and Pwd; schedule values sit under PeriodeON, TsOFF, TsON and
     * Excep1 to Excep4 as two-digit upper-case hex. Both readers find values by tag name, not by
     * section. Errors are logged or printed, not rethrown.
     */
    public static void createConfXmlfile(Group group,Context context) {
		
		String xmlFileName = group.get_IdStr().concat(".xml");
         
		DecorConf dc = group.get_DecorConf();	
        try {	    	

			 //create a document and a root element
			 DocumentBuilderFactory makeFactory = DocumentBuilderFactory.newInstance();
			 DocumentBuilder builder = makeFactory.newDocumentBuilder();
			 Document doc = builder.newDocument();
			 Element root = doc.createElement("GROUP");
			 root.setAttribute("Name",group.get_GroupName());
			 root.setAttribute("Id",group.get_IdStr() );
			 root.setAttribute("Pwd",group.get_GroupPwd());
			 doc.appendChild(root);
				
			 // PeriodeOn
			 Element elem = doc.createElement("PeriodeON");
			 root.appendChild(elem);
			
			 Element Sperom = doc.createElement("periodOnStart_m");
			 // %02X on a byte prints its unsigned value: (byte) -1 gives "FF", which the readers
			 // parse back to 255 and narrow to -1, so the round trip is exact.
			 Sperom.appendChild(doc.createTextNode(String.format("%02X",dc.periodOnStart_m ))); 
			 elem.appendChild(Sperom);
			
			 Element Sperod = doc.createElement("periodOnStart_d");
			 Sperod.appendChild(doc.createTextNode(String.format("%02X",dc.periodOnStart_d)));
			 elem.appendChild(Sperod);
			
			 Element Peronm = doc.createElement("periodOnEnd_m");
			 Peronm.appendChild(doc.createTextNode(String.format("%02X",dc.periodOnEnd_m)));
			 elem.appendChild(Peronm);
			
			 Element Perond = doc.createElement("periodOnEnd_d");
			 Perond.appendChild(doc.createTextNode(String.format("%02X",dc.periodOnEnd_d)));
			 elem.appendChild(Perond);

			 // TSOFF time 
			 Element TsOFF= doc.createElement("TsOFF");
			 root.appendChild(TsOFF);
			
			 Element tsoffst= doc.createElement("tsOffStart");
			 tsoffst.appendChild(doc.createTextNode(String.format("%02X",dc.tsOffStart)));
			 TsOFF.appendChild(tsoffst);
			
			 Element tsoffen= doc.createElement("tsOffEnd");
			 tsoffen.appendChild(doc.createTextNode(String.format("%02X",dc.tsOffEnd)));
			 TsOFF.appendChild(tsoffen);	

			 // TSON time 
			 Element TsON= doc.createElement("TsON");
			 root.appendChild(TsON);
			    
			 Element tsonst= doc.createElement("tsOnStart");
			 tsonst.appendChild(doc.createTextNode(String.format("%02X",dc.tsOnStart)));
			 TsON.appendChild(tsonst);
			
			 Element toseten= doc.createElement("tsOnEnd");
			 toseten.appendChild(doc.createTextNode(String.format("%02X",dc.tsOnEnd)));
			 TsON.appendChild(toseten);	
			
			 //Excep1
			 Element Excp= doc.createElement("Excep1");
			 root.appendChild(Excp);
						
			
			 Element Expm = doc.createElement("ncd1Start_m");
			 Expm.appendChild(doc.createTextNode(String.format("%02X",dc.ncd1Start_m)));
			 Excp.appendChild(Expm);
			 
			 Element Expd = doc.createElement("ncd1Start_d");
			 Expd.appendChild(doc.createTextNode(String.format("%02X",dc.ncd1Start_d)));
			 Excp.appendChild(Expd); 
		
			 Element Expm1 = doc.createElement("ncd1End_m");
			 Expm1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd1End_m)));
			 Excp.appendChild(Expm1);
			 
			 Element Expd1 = doc.createElement("ncd1End_d");
			 Expd1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd1End_d)));
			 Excp.appendChild(Expd1); 
			 
			 //Excep2
			 Excp= doc.createElement("Excep2");
			 root.appendChild(Excp);
				 
			 Expm = doc.createElement("ncd2Start_m");
			 Expm.appendChild(doc.createTextNode(String.format("%02X",dc.ncd2Start_m)));
			 Excp.appendChild(Expm);
			 
			 Expd = doc.createElement("ncd2Start_d");
			 Expd.appendChild(doc.createTextNode(String.format("%02X",dc.ncd2Start_d)));
			 Excp.appendChild(Expd); 
			
			 Expm1 = doc.createElement("ncd2End_m");
			 Expm1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd2End_m)));
			Excp.appendChild(Expm1);
			 
			 Expd1 = doc.createElement("ncd2End_d");
			 Expd1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd2End_d)));
			Excp.appendChild(Expd1);
			
			// excep3
			Excp= doc.createElement("Excep3");
			root.appendChild(Excp);
				
			 Expm = doc.createElement("ncd3Start_m");
			 Expm.appendChild(doc.createTextNode(String.format("%02X",dc.ncd3Start_m)));
			 Excp.appendChild(Expm);
			 
			 Expd = doc.createElement("ncd3Start_d");
			 Expd.appendChild(doc.createTextNode(String.format("%02X",dc.ncd3Start_d)));
			 Excp.appendChild(Expd); 
			
			 Expm1 = doc.createElement("ncd3End_m");
			 Expm1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd3End_m)));
			 Excp.appendChild(Expm1);
			 
			 Expd1 = doc.createElement("ncd3End_d");
			 Expd1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd3End_d)));
			 Excp.appendChild(Expd1);

		     // excep4
			 Excp= doc.createElement("Excep4");
			root.appendChild(Excp);
				
			 Expm = doc.createElement("ncd4Start_m");
			 Expm.appendChild(doc.createTextNode(String.format("%02X",dc.ncd4Start_m)));
			 Excp.appendChild(Expm);
			 
			 Expd = doc.createElement("ncd4Start_d");
			 Expd.appendChild(doc.createTextNode(String.format("%02X",dc.ncd4Start_d)));
			 Excp.appendChild(Expd); 
			 
			 Expm1 = doc.createElement("ncd4End_m");
			 Expm1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd4End_m)));
			 Excp.appendChild(Expm1);
			 
			 Expd1 = doc.createElement("ncd4End_d");
			 Expd1.appendChild(doc.createTextNode(String.format("%02X",dc.ncd4End_d)));
			 Excp.appendChild(Expd1);
			
			 
			 //
			 // set up a transformer
			 //
			 Source xmlSource = new DOMSource(doc);
			 // The tree is first serialized into memory, indented and with an XML declaration,
			 // before any file is touched.
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			 StreamResult result = new StreamResult(outputStream);
			 TransformerFactory transfac = TransformerFactory.newInstance();
			 Transformer trans;

			 trans = transfac.newTransformer();
			
			 Properties props = new Properties();
			 props.setProperty(OutputKeys.INDENT, "yes");
			 props.setProperty(OutputKeys.METHOD, "xml");
			 props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			 props.setProperty(OutputKeys.VERSION, "1.0");
			 props.setProperty(OutputKeys.ENCODING, "UTF-8");			 
			 trans.setOutputProperties(props);

			 // create string from xml tree
			 trans.transform(xmlSource, result);
			 String xmlString = outputStream.toString();	
			 //Write XML file  in memory
	    	 FileOutputStream fos = ((Activity) context).openFileOutput(xmlFileName,Context.MODE_PRIVATE);
	    	 fos.write(xmlString.getBytes());
	    	 fos.close();		    	 

			 //Copy XML file to the external public downloads dir
			 if ( IsExternalMediaOk())
			 {				
		  	    File externalFile = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					+ "/"
					+ xmlFileName);
				copyFile(((Activity) context).getFileStreamPath(xmlFileName), externalFile);
				// copyFile handles its own IOExceptions, so the target's existence is checked
				// afterwards to detect a failed copy.
				if (!externalFile.exists()) { 
					Log.e(TAG, "Error : le fichier  "+externalFile.getAbsolutePath()+ " n'a pa ete cree " );
				}
			}
		   } catch (ParserConfigurationException  e) {
			 Log.e(TAG, "Error creating File "+ xmlFileName + " "+e.getMessage());
		   } catch (TransformerConfigurationException e1) {
			  Log.e(TAG, "Error creating File "+ xmlFileName +" "+ e1.getMessage());
		   } catch (TransformerException e1) {
			  Log.e(TAG, "Error creating File "+ xmlFileName +" "+ e1.getMessage());
		    } catch (FileNotFoundException e) {
				e.printStackTrace();
		    } catch (IOException  e) {
				e.printStackTrace();
		    } 

		} 


	    /**
	     * Copies in 4096-byte chunks, overwriting dst. IOExceptions from opening, reading or
	     * writing are printed and not rethrown. Each stream is closed in its own try in finally,
	     * so a failure closing one still lets the other close.
	     */
	    public static void copyFile(File src, File dst) throws IOException {
		   BufferedInputStream input = null;
		   BufferedOutputStream output = null ;
		
		   try {		
		 	  Log.i(TAG, "Copy file "+src.getAbsolutePath() + " to "+dst.getAbsolutePath());
			  input = new BufferedInputStream(new FileInputStream(src));
			  output = new BufferedOutputStream(new FileOutputStream(dst));
			  byte[] buf = new byte[4096];
			  int len;
			  while ((len = input.read(buf)) != -1) {
				  output.write(buf, 0, len);
			  }
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } finally {
		      if ( input != null){
			     try {
			         input.close(); 
			    } catch (IOException e) {
			    	e.printStackTrace(); 
			    }
		      }
		      if (output != null) {
			     try {		
			          output.close();
				 } catch (IOException e) {
					e.printStackTrace(); 
				}
		      }
	        }
	 }
		

  
		/**
		 * True only for MEDIA_MOUNTED; read-only media and any other state give false.
		 */
		public static boolean IsExternalMediaOk() {
	 	boolean  mExternalStorageAvailable, mExternalStorageWriteable;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // both read and write functions available
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // Only read functions  
			mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    // error
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		// Both flags are assigned on every branch, so the non-short-circuit & is well defined.
		return mExternalStorageAvailable & mExternalStorageWriteable ;  
	}	
		
 		
	public void SendConfByMail(Context context) {
		Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
		emailintent.setType("text/xml");
		emailintent.putExtra(Intent.EXTRA_EMAIL ,new String[] {
				"conf.recipient@mail.example"});
		emailintent.putExtra(Intent.EXTRA_SUBJECT,
				"Acme - Plug&Light - Group " + this.toString() + " Conf Files from IHM @"
						+ Globals.PREFS_CFG_MAC_ADDR);
		Activity myActivity = (Activity) context ;
		Uri info_uri = Uri.parse("file://" + myActivity.getFileStreamPath(this.get_IdStr()+ ".xml")  );
		emailintent.putExtra(android.content.Intent.EXTRA_STREAM,info_uri);
		emailintent.putExtra(Intent.EXTRA_TEXT, 
		"File Conf for Group " + this.toString() + " File " + this.get_IdStr()+ ".xml\r\n");
		myActivity.startActivity(Intent.createChooser(emailintent, "Send email..."));
	}



	/**
	 * Updates only the root Name attribute of "<hex id>.xml" in place, keeping the stored id,
	 * password and schedule values. Returns false on any failure, including a missing file. Uses
	 * the same output properties as createConfXmlfile, but does not refresh the Downloads copy.
	 */
	public static boolean  ModifyXMLFile (Group group,Context context) {
		
		boolean OK = true;
		try {
            File storageDir = ((Activity) context).getFilesDir();
            String aFileName = group.get_IdStr() + ".xml" ;
            File Myfile = new File(storageDir ,aFileName); 
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc = db.parse(Myfile);
			
			Element rootElement = doc.getDocumentElement(); 
			
			rootElement.setAttribute("Name", group.get_GroupName());
			// prepare transformations
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Properties props = new Properties();
			props.setProperty(OutputKeys.INDENT, "yes");
			props.setProperty(OutputKeys.METHOD, "xml");
			props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			props.setProperty(OutputKeys.VERSION, "1.0");
			props.setProperty(OutputKeys.ENCODING, "UTF-8");			 
			transformer.setOutputProperties(props);
			// The document is fully loaded in memory before the transform opens Myfile for
			// writing, so the same file serves as source and target.
			StreamResult result = new StreamResult(Myfile); 
			DOMSource source = new DOMSource(doc);
			transformer.transform(source,result);
		}
		catch (Exception e1) {
			OK = false;
			e1.printStackTrace();
		} 
		return OK;
	}

}

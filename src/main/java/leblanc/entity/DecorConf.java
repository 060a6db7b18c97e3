/*
 * Holds a schedule configuration as single bytes: an on-period given by start and end month and
 * day, an on window and an off window in quarter-hour slots, and four excluded date ranges. The
 * constructors set a built-in schedule, a reset schedule, or values parsed from named DataInfo
 * entries. checkDecorConf checks that the windows and ranges fit together and returns an error
 * bitmask. toString and ToArray format the values for display, turning slot n into hour n >> 2 and
 * minutes (n & 3) * 15, so 68 reads as 17h00.
 */
package leblanc.entity;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

import leblanc.tools.Conversion;

public class DecorConf implements Serializable {


    public static final long serialVersionUID = 1L;

    public static String TAG = "DecorConf";

    public static final boolean D = false;

    /**
     * Month and day are kept as separate bytes; checkDecorConf joins each pair into one comparable
     * number.
     */
    public byte periodOnStart_m;
    public byte periodOnStart_d;
    public byte periodOnEnd_m;
    public byte periodOnEnd_d;
    /**
     * Slots count quarter hours from midnight, so the range 0 to 95 covers a full day;
     * checkDecorConf uses 95 as the last slot.
     */
    public byte tsOnStart;
    public byte tsOnEnd;
    public byte tsOffStart;
    public byte tsOffEnd;
    /**
     * Four excluded ranges; a range whose start and end both pack to 0 is skipped by
     * checkDecorConf.
     */
    public byte ncd1Start_m;
    public byte ncd1Start_d;
    public byte ncd1End_m;
    public byte ncd1End_d;
    public byte ncd2Start_m;
    public byte ncd2Start_d;
    public byte ncd2End_m;
    public byte ncd2End_d;
    public byte ncd3Start_m;
    public byte ncd3Start_d;
    public byte ncd3End_m;
    public byte ncd3End_d;
    public byte ncd4Start_m;
    public byte ncd4Start_d;
    public byte ncd4End_m;
    public byte ncd4End_d;


    /**
     * Default schedule: on from 1 Dec to 10 Jan, so the period crosses the year end. Excluded
     * ranges are 24 to 25 Dec and 31 Dec to 1 Jan, and ranges 3 and 4 are unused. The on window
     * runs from 17h00 to 09h00 and the off window from 00h00 to 05h00.
     */
    public DecorConf()
    {
        this.periodOnStart_m = 12;
        this.periodOnStart_d = 01;
        this.periodOnEnd_m = 01;
        this.periodOnEnd_d = 10;
        this.tsOnStart = 68;    // 17h00
        this.tsOnEnd = 36;      // 09h00
        this.tsOffStart = 0; 	// 00h00
        this.tsOffEnd = 20; 		// 05h00
        this.ncd1Start_m = 12;
        this.ncd1Start_d = 24;
        this.ncd1End_m = 12;
        this.ncd1End_d = 25;
        this.ncd2Start_m = 12;
        this.ncd2Start_d = 31;
        this.ncd2End_m = 01;
        this.ncd2End_d = 01;
        this.ncd3Start_m = 0;
        this.ncd3Start_d = 0;
        this.ncd3End_m = 0;
        this.ncd3End_d = 0;
        this.ncd4Start_m = 0;
        this.ncd4Start_d = 0;
        this.ncd4End_m = 0;
        this.ncd4End_d = 0;
    }

    /**
     * resetConfig true sets the period and range 1 to start 31 Feb and end 30 Feb, with all slots
     * at 0; false gives the same values as the no-argument constructor. Traced through
     * checkDecorConf, the reset values give 0: the slots are all equal, the period counts as
     * wrapping because its start is greater, and range 1 passes the third wrap case.
     */
    public DecorConf(boolean resetConfig)
    {
        if(resetConfig)
        {
            this.periodOnStart_m = 2;
            this.periodOnStart_d = 31;
            this.periodOnEnd_m = 2;
            this.periodOnEnd_d = 30;
            this.tsOnStart = 0;
            this.tsOnEnd = 0;
            this.tsOffStart = 0;
            this.tsOffEnd = 0;
            this.ncd1Start_m = 2;
            this.ncd1Start_d = 31;
            this.ncd1End_m = 2;
            this.ncd1End_d = 30;
            this.ncd2Start_m = 0;
            this.ncd2Start_d = 00;
            this.ncd2End_m = 0;
            this.ncd2End_d = 00;
            this.ncd3Start_m = 0;
            this.ncd3Start_d = 0;
            this.ncd3End_m = 0;
            this.ncd3End_d = 0;
            this.ncd4Start_m = 0;
            this.ncd4Start_d = 0;
            this.ncd4End_m = 0;
            this.ncd4End_d = 0;
        }
        else
        {
            this.periodOnStart_m = 12;
            this.periodOnStart_d = 01;
            this.periodOnEnd_m = 01;
            this.periodOnEnd_d = 10;
            this.tsOnStart = 68;    // 17h00
            this.tsOnEnd = 36;      // 09h00
            this.tsOffStart = 0; 	// 00h00
            this.tsOffEnd = 20; 		// 05h00
            this.ncd1Start_m = 12;
            this.ncd1Start_d = 24;
            this.ncd1End_m = 12;
            this.ncd1End_d = 25;
            this.ncd2Start_m = 12;
            this.ncd2Start_d = 31;
            this.ncd2End_m = 01;
            this.ncd2End_d = 01;
            this.ncd3Start_m = 0;
            this.ncd3Start_d = 0;
            this.ncd3End_m = 0;
            this.ncd3End_d = 0;
            this.ncd4Start_m = 0;
            this.ncd4Start_d = 0;
            this.ncd4End_m = 0;
            this.ncd4End_d = 0;
        }
    }


    /**
     * Returns 0 when consistent, otherwise a bitmask. Bit 0 flags an off window outside a
     * non-wrapping on window, and bit 1 flags the wrapping case. For excluded range i (0 to 3),
     * bit 12 + i is set together with bit 8 for a non-wrapping period, bit 9 for a wrapping
     * period, or bit 10 when only one end is zero.
     */
    public int checkDecorConf()
    {
        int Err = 0;

        // Month goes in the high byte and day in the low byte, so dates compare in calendar order
        // within a year: 1 Dec is 0x0C01 and 10 Jan is 0x010A.
        int periodOnStart 	= (periodOnStart_m << 8) + periodOnStart_d;
        int periodOnEnd 	= (periodOnEnd_m << 8) + periodOnEnd_d;

        int[] ncdStart = new int[]{(ncd1Start_m << 8) + ncd1Start_d,(ncd2Start_m << 8) + ncd2Start_d,(ncd3Start_m << 8) + ncd3Start_d,(ncd4Start_m << 8) + ncd4Start_d};
        int[] ncdEnd = new int[]{(ncd1End_m << 8) + ncd1End_d,(ncd2End_m << 8) + ncd2End_d,(ncd3End_m << 8) + ncd3End_d,(ncd4End_m << 8) + ncd4End_d};

        // When the on window does not cross midnight, the off window must nest inside it in order,
        // for example on 36 to 68 with off 40 to 50.
        if(this.tsOnStart <= this.tsOnEnd)
        {
            if(! ((this.tsOnStart <= this.tsOffStart) && (this.tsOffStart <= this.tsOffEnd) && (this.tsOffEnd <= this.tsOnEnd)))
                Err |= 1;
        }
        else
        {
            // Here the on window wraps past midnight. The off window passes if it lies after the
            // on start up to slot 95, before the on end, or across midnight. The defaults are on
            // 68 to 36 and off 0 to 20, and they pass the second case because 0 <= 20 <= 36.
            if ( !((this.tsOnStart <= this.tsOffStart) && (this.tsOffStart <= this.tsOffEnd) && (this.tsOffEnd <= 95)) &&
                    !((this.tsOffStart >=0) && (this.tsOffStart <= this.tsOffEnd) && (this.tsOffEnd <= this.tsOnEnd)) &&
                    !((this.tsOnStart <= this.tsOffStart) && (this.tsOffStart <= 95) && (this.tsOffEnd >=0) && (this.tsOffEnd <= this.tsOnEnd)) )
                Err |= 2;
        }
        // Non concerned dates must lie within the reference period (0x0101 = 1 Jan, 0x0C1F = 31 Dec)
        for(int i=0;i<ncdStart.length;i++)
        {
            // A range counts only when both ends are nonzero; a range with exactly one nonzero end
            // goes to the else branch and is flagged.
            if( (ncdStart[i]>0) && (ncdEnd[i]>0) )
            {
                // First period of the year from Jan to Dec
                if (periodOnStart < periodOnEnd)
                {
                    // Reached only when the period start is strictly earlier; an equal start and
                    // end takes the wrapping branch below.
                    if(!((periodOnStart <=ncdStart[i]) && (ncdStart[i] <= ncdEnd[i]) && (ncdEnd[i] <= periodOnEnd)))
                        Err |= (1 << (i+12)) + (1 << 8); // Dates aren't coherent with the reference period
                } // Period is part of the year normales
                else
                {
                    // Wrapping period, for example the default 0x0C01 to 0x010A. A range passes if
                    // it lies between the period start and 31 Dec (0x0C1F), between 1 Jan (0x0101)
                    // and the period end, or across the year end. Default range 2, from 0x0C1F to
                    // 0x0101, passes the third case, and range 1, from 0x0C18 to 0x0C19, passes
                    // the first.
                    if (    !((periodOnStart <= ncdStart[i])&& (ncdStart[i] <= ncdEnd[i]) && (ncdEnd[i] <= 0x0C1F)) &&
                            !((0x0101 <= ncdStart[i]) && (ncdStart[i] <= ncdEnd[i]) && (ncdEnd[i] <= periodOnEnd)) &&
                            !((periodOnStart <=ncdStart[i]) && (ncdStart[i] <= 0x0C1F) && (0x0101 <= ncdEnd[i]) && (ncdEnd[i] <= periodOnEnd)) )
                        Err |= (1 << (i+12)) + (1 << 9); // Dates aren't coherent with the reference period

                } // Period is inversed
            }
            else if( (ncdStart[i]>0) || (ncdEnd[i]>0) )// One of the date is 0 and the other value don't
                Err |= (1 << (i+12)) + (1 << 10);
        }

        // Only nonzero results are logged, as four hex digits; a bad range 2 in a wrapping period
        // gives 0x2200.
        if(Err!=0)
            Log.i(TAG,"Error of Configuration "+String.format("%04X", Err));

        return Err;
    }

    /**
     * Fields start at zero, and only those named in Data are set, each from its first byte.
     * Unknown names are ignored, and a later entry with the same name overwrites an earlier one.
     * Any exception while converting or reading an entry is caught, and that field keeps its
     * previous value.
     */
    public DecorConf(List<DataInfo> Data){

        for(DataInfo info : Data)
        {
            String fieldName = info._Name;
            List<Byte> fieldBytes = info._Value;
            byte[] value;
            try
            {
                // The boxed list becomes a primitive array; bytes after element 0 are ignored.
                value = Conversion.Byte2byteArray(fieldBytes.toArray(new Byte[fieldBytes.size()]));
                switch (fieldName)
                {
                    case "periodOnStart_m":
                        periodOnStart_m = value[0];
                        break;
                    case "periodOnStart_d":
                        periodOnStart_d = value[0];
                        break;
                    case "periodOnEnd_m":
                        periodOnEnd_m = value[0];
                        break;
                    case "periodOnEnd_d":
                        periodOnEnd_d = value[0];
                        break;
                    case "tsOnStart":
                        tsOnStart = value[0];
                        break;
                    case "tsOnEnd":
                        tsOnEnd = value[0];
                        break;
                    case "tsOffStart":
                        tsOffStart = value[0];
                        break;
                    case "tsOffEnd":
                        tsOffEnd = value[0];
                        break;
                    case "ncd1Start_m":
                        ncd1Start_m = value[0];
                        break;
                    case "ncd1Start_d":
                        ncd1Start_d = value[0];
                        break;
                    case "ncd1End_m":
                        ncd1End_m = value[0];
                        break;
                    case "ncd1End_d":
                        ncd1End_d = value[0];
                        break;
                    case "ncd2Start_m":
                        ncd2Start_m = value[0];
                        break;
                    case "ncd2Start_d":
                        ncd2Start_d = value[0];
                        break;
                    case "ncd2End_m":
                        ncd2End_m = value[0];
                        break;
                    case "ncd2End_d":
                        ncd2End_d = value[0];
                        break;
                    case "ncd3Start_m":
                        ncd3Start_m = value[0];
                        break;
                    case "ncd3Start_d":
                        ncd3Start_d = value[0];
                        break;
                    case "ncd3End_m":
                        ncd3End_m = value[0];
                        break;
                    case "ncd3End_d":
                        ncd3End_d = value[0];
                        break;
                    case "ncd4Start_m":
                        ncd4Start_m = value[0];
                        break;
                    case "ncd4Start_d":
                        ncd4Start_d = value[0];
                        break;
                    case "ncd4End_m":
                        ncd4End_m = value[0];
                        break;
                    case "ncd4End_d":
                        ncd4End_d = value[0];
                        break;
                }
            }
            catch(Exception e){}
        }
    }

    /**
     * Dates print as day/month without padding, and minutes are not padded either, so tsOnStart 68
     * prints as 17h0.
     */
    public String toString() {
        String strRetour = "";

        strRetour += "periodOn " + periodOnStart_d + "/" + periodOnStart_m + " => " + periodOnEnd_d + "/" + periodOnEnd_m + "\n";
        strRetour += "tsOn " + (tsOnStart>>2) + "h" + ((tsOnStart&3)*15) + " => " + (tsOnEnd>>2) + "h" + ((tsOnEnd&3)*15) + "\n";
        strRetour += "tsOff " + (tsOffStart>>2) + "h" + ((tsOffStart&3)*15) + " => " + (tsOffEnd>>2) + "h" + ((tsOffEnd&3)*15) + "\n";
        strRetour += "nc1 " + ncd1Start_d + "/" + ncd1Start_m + " => " + ncd1End_d + "/" + ncd1End_m + "\n";
        strRetour += "nc2 " + ncd2Start_d + "/" + ncd2Start_m + " => " + ncd2End_d + "/" + ncd2End_m + "\n";
        strRetour += "nc3 " + ncd3Start_d + "/" + ncd3Start_m + " => " + ncd3End_d + "/" + ncd3End_m + "\n";
        strRetour += "nc4 " + ncd4Start_d + "/" + ncd4Start_m + " => " + ncd4End_d + "/" + ncd4End_m + "\n";


        return strRetour;
    }

    /**
     * Returns 14 strings in a fixed order: period start and end, on start and end, off start and
     * end, then start and end of ranges 1 to 4. Times are zero-padded, so slot 20 gives 05h00.
     */
    public String[] ToArray() {
        String[] table = new String[14];

        String pmds,pmde,tmehs,tmehe,tmahs,tmahe,ncd1_start,ncd1_end,ncd2_start,ncd2_end,ncd3_start,ncd3_end,ncd4_start,ncd4_end;

        // A negative periodOnStart_m, which is a stored byte of 128 or more, leaves every entry of
        // the returned array null.
        if(periodOnStart_m >= 0) {
            pmds = Conversion.DayMonth(periodOnStart_m, periodOnStart_d);
            pmde = Conversion.DayMonth(periodOnEnd_m, periodOnEnd_d);
            tmahs = String.format("%02d", (tsOffStart >> 2)) + "h" + String.format("%02d", ((tsOffStart & 3) * 15));
            tmahe = String.format("%02d", (tsOffEnd >> 2)) + "h" + String.format("%02d", ((tsOffEnd & 3) * 15));
            tmehs = String.format("%02d", (tsOnStart >> 2)) + "h" + String.format("%02d", ((tsOnStart & 3) * 15));
            tmehe = String.format("%02d", (tsOnEnd >> 2)) + "h" + String.format("%02d",((tsOnEnd & 3) * 15));

            ncd1_start = Conversion.DayMonth(ncd1Start_m, ncd1Start_d);
            ncd1_end = Conversion.DayMonth(ncd1End_m, ncd1End_d);
            ncd2_start = Conversion.DayMonth(ncd2Start_m, ncd2Start_d);
            ncd2_end = Conversion.DayMonth(ncd2End_m, ncd2End_d);
            ncd3_start = Conversion.DayMonth(ncd3Start_m, ncd3Start_d);
            ncd3_end = Conversion.DayMonth(ncd3End_m, ncd3End_d);
            ncd4_start = Conversion.DayMonth(ncd4Start_m, ncd4Start_d);
            ncd4_end = Conversion.DayMonth(ncd4End_m, ncd4End_d);

            table[0]=pmds;
            table[1]=pmde;
            table[2]=tmehs;
            table[3]=tmehe;
            table[4]=tmahs;
            table[5]=tmahe;
            table[6]=ncd1_start;
            table[7]=ncd1_end;
            table[8]=ncd2_start;
            table[9]=ncd2_end;
            table[10]=ncd3_start;
            table[11]=ncd3_end;
            table[12]=ncd4_start;
            table[13]=ncd4_end;
        }

        return table;
    }
}

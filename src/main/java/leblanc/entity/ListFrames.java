/*
 * Keeps one frame per source and decides whether an incoming frame is new. Updated adds a frame
 * from an unseen source, replaces the stored frame when the new one is more recent, and otherwise
 * returns false. The static tsLastFrame, shared by all instances, records the time of the last
 * call in seconds, and the list is emptied when more than an hour has passed.
 */
package leblanc.entity;

import android.util.Log;

import java.util.ArrayList;

import leblanc.protocol.FrameObject;

public class ListFrames {


    private ArrayList<FrameObject> listFrames = null;
    private static int tsLastFrame;
    private static String TAG = "ListFrames";

    public ListFrames()
    {
        this.listFrames = new ArrayList<FrameObject>();
    }

    public void Clear()
    {
        this.listFrames.clear();
    }

    /**
     * Returns the index of the last stored frame whose source matches the given one (compared with
     * ==), or -1 if none does.
     */
    public int SearchLastFrameFrom(FrameObject frameObj)
    {
        int frame = -1;

        for(int j=0; j<this.listFrames.size();j++)
            if(this.listFrames.get(j).source == frameObj.source)
                frame = j;

        return frame;
    }

    public boolean Updated(FrameObject frameObj)
    {
        boolean add = true;
        // Boolean for score if the frame is more recently than the last received
        boolean IsMoreRecent = false;



        // A gap of more than 3600 s in either direction clears the list; because tsLastFrame
        // starts at 0, the first call in a process clears it.
        if((Math.abs(tsLastFrame - ((int)(System.currentTimeMillis()/1000)))>3600))
        {
            this.Clear();
            Log.i(TAG,"ListFrames clear ( "+this.listFrames.size()+")"+frameObj.toString());
        }

        tsLastFrame = (int)(System.currentTimeMillis()/1000);

        int framenumber = this.SearchLastFrameFrom(frameObj);

        if(framenumber == -1)
        {
            this.listFrames.add(frameObj);
            Log.i(TAG, "Frame added ( "+listFrames.size()+")"+frameObj.toString());
        }
        else
        {
            // The window end is the stored sequence + 5 wrapped to a byte, and the unwrapped sum
            // detects overflow. With a stored 253 the end is 2 and overflow is true, so new
            // sequences 254, 255, 0, 1 and 2 count as newer.
            byte Timeoutsequence = (byte)(this.listFrames.get(framenumber).sequence+5);
            int Timeoutsequencevalue = (this.listFrames.get(framenumber).sequence & 0xFF)+5;

            boolean overflow;
            if(255 < Timeoutsequencevalue)
                overflow = true;
            else
                overflow = false;

            // The timestamp test drops the two low bits first, so timestamps in the same 4-unit
            // step are decided by the sequence test alone.
            byte newsequence = frameObj.sequence;

            // More recent timestamp, or sequence within the next 5 values (with wrap-around)
            if(((this.listFrames.get(framenumber).timestamp >> 2 ) < ( frameObj.timestamp >> 2 )) ||
                    (!overflow &&
                            (((this.listFrames.get(framenumber).sequence & 0xFF) < (newsequence & 0xFF)) && ((newsequence & 0xFF) <= (Timeoutsequence&0xFF)))) ||
                    (overflow &&
                            ((((this.listFrames.get(framenumber).sequence &0xFF) < (newsequence&0xFF)) && ((newsequence&0xFF) <= 255)) || ((newsequence&0xFF) <= (Timeoutsequence&0xFF)))))
                IsMoreRecent=true;



            if(IsMoreRecent)
            {
                this.listFrames.set(framenumber,frameObj);

                // Battery info frames are replaced without a log line.
                if(frameObj.get_Frame()!= FrameObject.framesList.FRAME_GET_BATT_INFO)
                    Log.i(TAG, "Frame updated ("+framenumber+") "+frameObj.toString());
            }
            else
            {
                // A frame that is not newer, such as one repeating the stored sequence and
                // timestamp step, leaves the stored frame in place and makes Updated return false.
                add = false;
                Log.i(TAG,"Frame threated ("+framenumber+") "+listFrames.get(framenumber).toString()+" == "+frameObj.toString());
            }
        }

        return add;
    }
}

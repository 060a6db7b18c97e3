/*
 * Draws a 24-hour dial: a grey ring, a centre dot, the numerals 0 to 23, tick marks, and two arcs
 * for time spans read from items[2..3] (green) and items[4..5] (red). Sizes are worked out once,
 * on the first draw, from the laid-out width and height. drawtimes swaps in new times and asks for
 * a redraw. One hour equals 15 degrees, with hour 0 at the top, going clockwise.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import leblanc.Maestrio.R;

public class ImageWithTimeView extends View {

    private int height;
    private int width = 0;
    private int fontSize = 0;
    private int numeralSpacing = 0;
    private int padding = 0;
    private int[] numbers = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23};
    private int radius = 0;
    private Rect rect = new Rect();
    private boolean isInit;
    private Paint paint;
    /**
     * Holds 14 null entries until drawtimes is called, and getSweepAngle returns {0, 0} for null
     * input, so the arcs sweep nothing until times are given.
     */
    String[] items = new String[14];
    Context ctx;

    public ImageWithTimeView(Context context) {
        super(context);
    }

    public ImageWithTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageWithTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public ImageWithTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Runs from the first onDraw, when getWidth and getHeight are already known. isInit then stays
     * true, so later size changes are not picked up. Example: 400×600 gives radius = 400/2 − 40 =
     * 160.
     */
    private void init() {
        height = getHeight();
        width = getWidth();
        padding = numeralSpacing + 50;
        fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                getResources().getDisplayMetrics());
        radius = Math.min(height, width) / 2 - 40;
        paint = new Paint();
        isInit = true;



    }

    /**
     * Order matters: drawCircle resets the paint, drawCenter and drawNumber reuse that grey paint
     * with FILL style, and drawLine resets it again. drawArc uses its own paints.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInit) {
            init();
        }

        drawCircle(canvas);
        drawCenter(canvas);
        drawNumber(canvas);
        drawLine(canvas);
        drawArc(canvas);
        postInvalidateDelayed(500);
        invalidate();
    }

    private void drawNumber(Canvas canvas) {

        paint.setTextSize(fontSize);
        for (int number : numbers) {
            String tmp = String.valueOf(number);
            paint.getTextBounds(tmp, 0, tmp.length(), rect);
            // angle = π/12·(n − 6), with y adding the sine. So n = 0 gives −π/2, which lands above
            // the centre; 6 lands at the right, 12 at the bottom and 18 at the left. The text is
            // moved by half its bounds so that it is centred on that point.
            double angle = Math.PI / 12 * ( number - 6);
            int x = (int) (width / 2 + Math.cos(angle) * (radius +10) - rect.width() / 2);
            int y = (int) (height / 2 + Math.sin(angle) * (radius +10) + rect.height() / 2);
            canvas.drawText(tmp, x, y, paint);
        }
    }

    private void drawCenter(Canvas canvas){
        paint.setStyle(Style.FILL);
        canvas.drawCircle(width/2, height/2, 1f, paint);
    }
    private void drawCircle(Canvas canvas) {
        paint.reset();
        paint.setColor(getResources().getColor(R.color.grey3));
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(40);
        paint.setAntiAlias(true);
        canvas.drawCircle(width / 2, height / 2, radius-40, paint);
    }

    private void drawLine(Canvas canvas) {
        paint.reset();
        paint.setColor(getResources().getColor(R.color.grey2));
        paint.setStyle(Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        for (int number : numbers) {
            double angle = Math.PI / 12 * (number - 6);
            int startX = width / 2;
            int startY = height / 2;

            // Each tick runs from radius−25 to radius−55. The y terms subtract the sine, which
            // mirrors the ticks vertically, but 24 evenly spaced ticks fill the same positions
            // either way.
            float sX = (float) (startX + Math.cos(angle) * (radius -25));
            float sY = (float) (startY - Math.sin(angle) * (radius -25));
            float eX = (float) (startX + Math.cos(angle) * (radius - 55));
            float eY = (float) (startY - Math.sin(angle) * (radius - 55));
            canvas.drawLine(sX, sY, eX, eY, paint);

        }
    }

    public void drawtimes(String[] Heures){
        items = Heures;
        invalidate();

    }



    /**
     * Canvas.drawArc measures 0° at three o'clock, clockwise, so subtracting 90 puts hour 0 at the
     * top, as with the numerals. The two oval bounds are inset 45 and 42 pixels.
     */
    public void drawArc(Canvas canvas) {
        Paint mPaintArcGreen = new Paint();
        Paint mPaintArcRed = new Paint();

        mPaintArcGreen.setColor(getResources().getColor(R.color.green));
        mPaintArcGreen.setStyle(Style.STROKE);
        mPaintArcGreen.setAntiAlias(true);
        mPaintArcGreen.setStrokeWidth(30);

        mPaintArcRed.setColor(getResources().getColor(R.color.red));
        mPaintArcRed.setStyle(Style.STROKE);
        mPaintArcRed.setAntiAlias(true);
        mPaintArcRed.setStrokeWidth(36);

        // dessiner un rectangle au centre
        RectF Rectangle = new RectF(0, 0, getWidth(), getHeight());
        // définit dimensions de l'ovale (arc)
        Rectangle.set(((getWidth() / 2) - radius) + 45, ((getHeight() / 2) - radius + 45), (getWidth() / 2) + radius - 45, (getHeight() / 2) + radius - 45);
        RectF Rectangle2 = new RectF(((getWidth() / 2) - radius) + 42, ((getHeight() / 2) - radius + 42), (getWidth() / 2) + radius - 42, (getHeight() / 2) + radius - 42);


        // dessine les ellipses
        canvas.drawArc(Rectangle, getSweepAngle(items [2], items [3])[0]-90, getSweepAngle(items[2], items[3])[1] , false, mPaintArcGreen);
        canvas.drawArc(Rectangle2, getSweepAngle(items[4], items[5])[0]-90, getSweepAngle(items[4], items[5])[1], false, mPaintArcRed);

    }

    /**
     * Parses "HhMM" strings by splitting at "h". Example: "22h00" to "06h00" has openTh 22 and
     * closeTh 6, so the sweep is 6 + 2 = 8 h, giving a start of 330° and a sweep of 120°. Equal
     * times fall into the wrap branch and give 24 h, a full 360°.
     */
    public float[] getSweepAngle(String heure_open, String heure_close ) {
        float[] tabret = new float[2];

        if( heure_open != null && heure_close != null){
            int openh = Integer.parseInt(heure_open.split("h")[0]);
            int openmin = Integer.parseInt(heure_open.split("h")[1]);
            int closeh =  Integer.parseInt(heure_close.split("h")[0]);
            int closemin =  Integer.parseInt(heure_close.split("h")[1]);

            float openTh = (float) openh + (float)openmin/60;
            float closeTh = (float) closeh + (float)closemin/60;

            float sweep = openTh < closeTh ? closeTh - openTh : closeTh + (24 - openTh);
            tabret[0] = openTh *15;
            tabret[1] = sweep *15;


        }

        return tabret;
    }
}

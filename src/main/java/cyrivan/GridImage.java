package cyrivan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 *  This class is used to draw a large Polaris grid and plot the current position 
 *  of Polaris.
 */

public class GridImage extends View {

    // Used to store the physical size of the drawing canvas
    private static float CanvasXdia;
    /**
     * All geometry and state fields are static, so every GridImage instance shares one size, hour
     * angle and colour scheme.
     */
    private static float CanvasYdia;

    private static float CanvasXcenter;
    private static float CanvasYcenter;

    private static float GridMainCircleDia;
    private static float GridInnerCircleDia;
    private static float CrosshairHalfwidth;
    private static float PolarisRadius;

    private static double hourAngle = 0.0;
    private static boolean polarFinderView = true;
    private static boolean nightMode = true;
    private static boolean gpsReady = false;
    public static boolean gridDrawn = false;
    public static int STANDARD_GRID_HEIGHT = 300;

    static {
        // The grid is 300 by 300 until setGridDimensions supplies the real size.
        CanvasYdia = STANDARD_GRID_HEIGHT;
        CanvasXdia = CanvasYdia;
    }


    /**
     * Layout inflation calls this two-argument constructor.
     */
    public GridImage(Context context, AttributeSet attrs) {
        super(context, attrs);  // needed to get attrs!
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the below order is mandatory!
        super.onDraw(canvas);
        // DrawGrid fills the whole canvas and also sets the centre, inner circle and Polaris
        // radius that PlotPolaris reads, so it has to run first.
        DrawGrid(canvas);
        PlotPolaris(canvas, hourAngle, polarFinderView);
        return;
    }

    /**
     * This method is used to draw the grid for a polar finder view. Graph components
     * are colored by component.
     *
     * @param canvas is the drawing canvas used within this view to reference x and y
     *               locations for drawing various line segments and shapes.
     */
    private void DrawGrid(Canvas canvas) {
        int nMarks = 24;
        int nIncrCount = 0;

        // Position assumes the origin is in the upper left
        // hand corner, and y increases going down.

        CanvasYcenter = 0.5f * CanvasYdia;
        CanvasXcenter = 0.5f * CanvasXdia;   // center of the circle

        // The grid imagery is thus constrained by the smallest value of CanvasXdia
        // or CanvasYdia (accounting for screen rotation).
        float minCanvasDiameter = Math.min(CanvasYdia, CanvasXdia);
        float minCanvasRadius = minCanvasDiameter / 2.0f;

        // For a 300 px canvas: outer circle 280, inner circle 140, crosshair half-width 10 and
        // Polaris dot radius 5 px.
        GridMainCircleDia = 0.93333f * minCanvasDiameter;  // outer circle diameter
        GridInnerCircleDia = 0.5f * GridMainCircleDia;  // inner circle diameter
        CrosshairHalfwidth = 0.03333f * minCanvasDiameter;  // determines width of the crosshair
        float mainCircleRadius = 0.5f * GridMainCircleDia;
        float innerCircleRadius = 0.5f * GridInnerCircleDia;
        PolarisRadius = 0.016666f * minCanvasDiameter; //size of Polaris indicator

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        if (nightMode)
            paint.setColor(Color.BLACK);
        else
            paint.setColor(Color.WHITE);
        // drawPaint covers the whole canvas, which clears the previous frame.
        canvas.drawPaint(paint);    // draw background canvas colors

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(0xFF, 0x80, 0x80, 0x80));
        canvas.drawCircle(CanvasXcenter, CanvasYcenter, mainCircleRadius, paint);  // circle centered at (x,y) with a radius of rad.
        canvas.drawCircle(CanvasXcenter, CanvasYcenter, innerCircleRadius, paint);  // circle centered at (x,y) with a radius of rad.

        paint.setColor(Color.argb(0xFF, 0x99, 0x11, 0x11));
        canvas.drawLine(CanvasXcenter - CrosshairHalfwidth, CanvasYcenter, CanvasXcenter + CrosshairHalfwidth, CanvasYcenter, paint);
        canvas.drawLine(CanvasXcenter, CanvasYcenter - CrosshairHalfwidth, CanvasXcenter, CanvasYcenter + CrosshairHalfwidth, paint);   // vertical center line

        // 24 marks 15 degrees apart, one per hour of hour angle. Angle 0 points right and angles
        // grow clockwise because y points down. Each mark runs from the canvas edge radius in to
        // 1.5 crosshair half-widths, 150 to 15 px at 300 px.
        for (int nCount = 0; nCount < nMarks; nCount++) {
            float x1, y1, x2, y2;
            x1 = (float) (CanvasXcenter + minCanvasRadius * Math.cos(2.0 * Math.PI * ((float) nCount / nMarks)));
            y1 = (float) (CanvasYcenter + minCanvasRadius * Math.sin(2.0 * Math.PI * ((float) nCount / nMarks)));
            x2 = (float) (CanvasXcenter + (CrosshairHalfwidth + (CrosshairHalfwidth / 2.0f)) * Math.cos(2.0 * Math.PI * ((float) nCount / nMarks)));
            y2 = (float) (CanvasYcenter + (CrosshairHalfwidth + (CrosshairHalfwidth / 2.0f)) * Math.sin(2.0 * Math.PI * ((float) nCount / nMarks)));
            // nIncrCount cycles 0 to 5: marks 0, 6, 12 and 18 (every 90 degrees) use the crosshair
            // red, marks 3, 9, 15 and 21 a mid grey, and the rest a fainter grey.
            if (nIncrCount == 0) {
                paint.setColor(Color.argb(0xFF, 0x99, 0x11, 0x11));
                canvas.drawLine(x1, y1, x2, y2, paint);
            } else if (nIncrCount == 3) {
                if (nightMode)
                    paint.setColor(Color.argb(0xFF, 0x60, 0x60, 0x60));
                else
                    paint.setColor(Color.argb(0xFF, 0x60, 0x60, 0x60));
                canvas.drawLine(x1, y1, x2, y2, paint);
            } else {
                if (nightMode)
                    paint.setColor(Color.argb(0xFF, 0x40, 0x40, 0x40));
                else
                    paint.setColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
                canvas.drawLine(x1, y1, x2, y2, paint);
            }
            nIncrCount++;
            if (nIncrCount > 5) nIncrCount = 0;
        }
        return;
    }

    /**
     * This method is used to set the display size of the drawing canvas
     *
     * @param gridHt height of drawing canvas
     * @param gridWd width of drawing canvas
     */
    public static void setGridDimensions(int gridHt, int gridWd) {
        // Only stores the size, height first; it takes effect on the next onDraw.
        CanvasYdia = gridHt;
        CanvasXdia = gridWd;
    }

    /**
     * This method is used update Polaris' hour angle and display view
     *
     * @param ha            is the hour angle of Polaris
     * @param finderView    determines whether or not the device is holdng the polar finder view
     *                      or the polar realignment view
     * @param gpsFound      determines if Polaris can be drawn yet
     */
    public static void setPolarisPosition(double ha, boolean finderView, boolean gpsFound) {
        // Only stores the values; nothing changes on screen until the view next runs onDraw.
        hourAngle = ha;
        polarFinderView = finderView;
        gpsReady = gpsFound;
        return;
    }

    /**
     * This method is used update the display colorscheme based on the user's
     * night mode selection.
     *
     * @param nightView determines if the night color scheme is used.
     */
    public static void setNightModeActive(boolean nightView) {
        nightMode = nightView;
        return;
    }

    /**
     * This method is used draw Polaris based on a provided hour angle.
     *
     * @param canvas        is the drawing canvas
     * @param ha            is Polaris' hour angle
     * @param polarFinderView is a boolean value determining if the view is
     *                      currently holding the polar finder view with
     *                      reversed polaris angles or the real view.
     */
    public static void PlotPolaris(Canvas canvas, double ha, boolean polarFinderView) {
        // GridInnerCircleDia is set by DrawGrid; before the first grid it is 0 and the dot would
        // sit on the centre.
        float innerCircleRadius = 0.5f * GridInnerCircleDia;
        int iAng = 0;
        int totalDegrees = 360;

        // Stop drawing Polaris if no location has been found yet
        if (gpsReady) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            if (nightMode)
                paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
            else
                paint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
            // The cast truncates toward zero, so 45.9 becomes 45. After negation, % keeps the
            // sign, so iAng stays within (-360, 360).
            iAng = (int) ha;
            iAng = ((iAng *= -1) % totalDegrees);
            // A quarter-turn shift: an hour angle of 0 lands straight below the centre in the
            // finder view and straight above in the real view. An hour angle of 30 gives -30, then
            // 60 or -120.
            if (polarFinderView == false)
                iAng = (iAng - 90) % totalDegrees;
            else
                iAng = (iAng + 90) % totalDegrees;

            // Polaris sits on the inner circle, with its position truncated to whole pixels.
            int x1 = (int) (CanvasXcenter + innerCircleRadius * Math.cos(2.0 * Math.PI * iAng / totalDegrees));
            int y1 = (int) (CanvasYcenter + innerCircleRadius * Math.sin(2.0 * Math.PI * iAng / totalDegrees));
            canvas.drawCircle(x1, y1, PolarisRadius, paint);  // circle centered at (x,y) with a radius of rad.
        }
        return;
    }
}

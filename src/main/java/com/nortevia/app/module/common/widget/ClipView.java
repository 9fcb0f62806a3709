/*
 * Darkens the whole view with a translucent mask except for a centred square, and outlines that
 * square with a white 2-pixel border. Each rectangle and line is computed again from the current
 * width and height on every draw.
 */
package com.nortevia.app.module.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View
{
    /**
     * Gap in pixels between each side edge and the square. It is also the left x of the square.
     */
    public static final int BORDERDISTANCE = 50; //两边边距距离
    
    private Paint mPaint = new Paint();
    
    public ClipView(Context context)
    {
        this(context, null);
    }
    
    public ClipView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public ClipView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        
        // Side of the square. For example, width 720 gives 620, so with height 1280 the square
        // spans y 330 to 950 and x 50 to 670.
        int borderlength = width - 2 * BORDERDISTANCE;
        
        // 画筐外面的区域
        mPaint.setColor(0xaa000000);
        // 第一个筐上面的区域
        canvas.drawRect(0, 0, width, (height - borderlength) / 2, mPaint);
        // 第二个筐下面的区域
        canvas.drawRect(0, (height + borderlength) / 2, width, height, mPaint);
        // 左边的区域
        canvas.drawRect(0, (height - borderlength) / 2, BORDERDISTANCE, (height + borderlength) / 2, mPaint);
        // 右边的区域
        canvas.drawRect(BORDERDISTANCE + borderlength, (height - borderlength) / 2, width, (height + borderlength) / 2, mPaint);
        
        // 画筐
        mPaint.setColor(0xffffffff);
        // The stroke width is set after the four mask rectangles, so the border lines below use
        // it. The paint keeps this width for later draws.
        mPaint.setStrokeWidth(2.0f);
        // 四个边
        canvas.drawLine(BORDERDISTANCE, (height - borderlength) / 2, width - BORDERDISTANCE, (height - borderlength) / 2
                , mPaint);
        canvas.drawLine(BORDERDISTANCE, (height + borderlength) / 2, width - BORDERDISTANCE, (height + borderlength) / 2
                , mPaint);
        canvas.drawLine(BORDERDISTANCE, (height - borderlength) / 2, BORDERDISTANCE, (height + borderlength) / 2, mPaint);
        canvas.drawLine(width - BORDERDISTANCE, (height - borderlength) / 2, width - BORDERDISTANCE
                , (height + borderlength) / 2, mPaint);
    }
}

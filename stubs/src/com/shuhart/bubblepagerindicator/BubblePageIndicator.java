/*
 * Stand-in for the bubble page indicator library, which no registry here serves: one dot per page
 * of the ViewPager, the current page's dot drawn larger and in another colour.
 */
package com.shuhart.bubblepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class BubblePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private int currentItem;

    public BubblePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }
        });
        invalidate();
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        float radius = getHeight() / 6f;
        float spacing = radius * 4;
        float x = (getWidth() - (count - 1) * spacing) / 2;
        for (int i = 0; i < count; i++, x += spacing) {
            paint.setColor(i == currentItem ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, getHeight() / 2f, i == currentItem ? radius * 1.5f : radius, paint);
        }
    }
}

// Stand-in for the support library's PagerTabStrip (not in support-v4 r7): r7's PagerTitleStrip with the tab indicator settings.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class PagerTabStrip extends PagerTitleStrip {

    private boolean drawFullUnderline = true;
    private int tabIndicatorColor;

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawFullUnderline(boolean drawFull) {
        drawFullUnderline = drawFull;
        invalidate();
    }

    public void setTabIndicatorColorResource(int resId) {
        tabIndicatorColor = getContext().getResources().getColor(resId);
        invalidate();
    }
}

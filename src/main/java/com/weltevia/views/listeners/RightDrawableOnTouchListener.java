/*
 * Passes touches that land on a TextView's right compound drawable to the subclass's
 * onDrawableTouch, widening the hit area by a margin read from resources.
 */
package com.weltevia.views.listeners;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weltevia.R;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    Drawable drawable;
    private int fuzz = 10;

    /**
     * @param context   - mandatory context for access to resources,
     *                  used to read the extra touch margin
     * @param textField - the view whose right compound drawable is tracked
     */
    public RightDrawableOnTouchListener(Context context, TextView textField) {
        super();

        fuzz = context.getResources().getDimensionPixelSize(R.dimen.margin_large);

        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right one; the
        // drawable is captured once here, so one set on the view later is not seen.
        Drawable[] drawables = textField.getCompoundDrawables();
        if (drawables != null && drawables.length == 4)
            this.drawable = drawables[2];
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            Rect bounds = this.drawable.getBounds();

            // Example: a view 300 wide, a drawable 40 wide, a margin of 16 and right padding of 8
            // give a horizontal band of 244 to 308. Misses and events other than DOWN return
            // false, so the view handles them as usual.
            if (x >= (v.getWidth() - bounds.width() - fuzz)
                    && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
                    && y >= (v.getPaddingTop() - fuzz)
                    && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)) {

                return onDrawableTouch(event);
            }
        }

        return false;
    }

    public abstract boolean onDrawableTouch(final MotionEvent event);

}

/*
 * Stand-in for the maker's utility library (com.ssd.utils): a RelativeLayout that aligns each
 * added view at a horizontal and a vertical position.
 */
package com.ssd.utils;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class Substrate extends RelativeLayout {

    public enum HPosition {
        LEFT, CENTER, RIGHT;

        /**
         * "left", "center" or "right" in any case; anything else is CENTER.
         */
        public static HPosition detectPosition(String position) {
            for (HPosition p : values()) {
                if (p.name().equalsIgnoreCase(position)) return p;
            }
            return CENTER;
        }
    }

    public enum VPosition {
        TOP, CENTER, BOTTOM;

        /**
         * "top", "center" or "bottom" in any case; anything else is BOTTOM.
         */
        public static VPosition detectPosition(String position) {
            for (VPosition p : values()) {
                if (p.name().equalsIgnoreCase(position)) return p;
            }
            return BOTTOM;
        }
    }

    public Substrate(Context context) {
        super(context);
    }

    /**
     * Keeps the view's size and adds the alignment rules of the two positions.
     */
    public void addView(View view, HPosition hPosition, VPosition vPosition) {
        LayoutParams params = view.getLayoutParams() == null
                ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(view.getLayoutParams());
        params.addRule(hPosition == HPosition.LEFT ? ALIGN_PARENT_LEFT
                : hPosition == HPosition.RIGHT ? ALIGN_PARENT_RIGHT : CENTER_HORIZONTAL);
        params.addRule(vPosition == VPosition.TOP ? ALIGN_PARENT_TOP
                : vPosition == VPosition.BOTTOM ? ALIGN_PARENT_BOTTOM : CENTER_VERTICAL);
        addView(view, params);
    }
}

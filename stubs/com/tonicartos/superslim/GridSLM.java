// Stand-in for SuperSLiM's GridSLM (not served): only its LayoutParams, which carry a grid
// section's column count and first position on each item view.
package com.tonicartos.superslim;

import android.view.ViewGroup;

public final class GridSLM {
    private GridSLM() {
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int numColumns = -1;
        public int firstPosition;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (source instanceof ViewGroup.MarginLayoutParams) {
                return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            }
            return new LayoutParams(source);
        }
    }
}

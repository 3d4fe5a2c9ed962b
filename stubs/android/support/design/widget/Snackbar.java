// Stand-in for the design library's Snackbar (not served): a bar with a text and an optional
// action button, laid over the bottom of the window's content for the given milliseconds.
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    private final FrameLayout parent;
    private final LinearLayout bar;
    private final Button action;
    private final int duration;

    private Snackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        bar = new LinearLayout(parent.getContext());
        bar.setBackgroundColor(0xFF323232);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        bar.setPadding(pad * 2, pad, pad, pad);
        TextView message = new TextView(parent.getContext());
        message.setTextColor(Color.WHITE);
        message.setText(text);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        action = new Button(parent.getContext(), null, android.R.attr.borderlessButtonStyle);
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /** Shows over the window's content view, the frame that holds {@code view}. */
    public static Snackbar make(View view, CharSequence text, int duration) {
        FrameLayout parent = null;
        for (ViewParent p = view instanceof ViewGroup ? (ViewGroup) view : view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof FrameLayout) parent = (FrameLayout) p;
            if (((View) p).getId() == android.R.id.content) break;
        }
        // If no FrameLayout lies above view, parent stays null and show fails later; the library's
        // make throws at once when it finds no parent.
        return new Snackbar(parent, text, duration);
    }

    /** The action runs the listener and closes the bar. */
    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    public void show() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Here a duration of zero or less never dismisses the bar, but in the library LENGTH_SHORT
        // (-1) and LENGTH_LONG (0) close it after a delay.
        if (duration > 0) bar.postDelayed(this::dismiss, duration);
    }

    private void dismiss() {
        parent.removeView(bar);
    }
}

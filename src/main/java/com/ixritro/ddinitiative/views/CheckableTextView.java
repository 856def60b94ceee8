/*
 * A text view that keeps a checked flag, flips it on each tap and exposes it to its drawables as
 * state_checked, so the state-list background can draw both looks. The constructor's click
 * listener toggles first and then calls the extra listeners, so they read the new state. Calling
 * setOnClickListener later would replace that listener.
 */
package com.ixritro.ddinitiative.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.ixritro.ddinitiative.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that is Checkable: a tap toggles it, then calls each listener added with
 * addOnClickListener. The checked state shows through its background.
 */
public class CheckableTextView extends AppCompatTextView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private final List<View.OnClickListener> listeners = new ArrayList<>();
    private boolean checked = false;

    public CheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.checkable_background);
        setOnClickListener(v -> {
            toggle();
            for (View.OnClickListener listener : listeners) {
                listener.onClick(v);
            }
        });
    }

    public void addOnClickListener(View.OnClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value skips the redraw. refreshDrawableState makes the view call
        // onCreateDrawableState again.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }
}

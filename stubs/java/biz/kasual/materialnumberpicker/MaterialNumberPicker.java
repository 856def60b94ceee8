/*
 * Builds a platform NumberPicker from the builder's values. Text size is converted from sp to
 * pixels, and the divider is set to 2 dp, for example 4 px at density 2. separatorColor keeps
 * nothing.
 */
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.util.TypedValue;
import android.widget.NumberPicker;

/**
 * Stand-in for the unserved material number picker: a NumberPicker set up by a Builder with its
 * range, start value, background and text colours, text size, focusability and wrapping.
 */
public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private int minValue = 0;
        private int maxValue = 10;
        private int defaultValue = 0;
        private int backgroundColor = 0;
        private int textColor = 0xFF000000;
        private float textSize = 18;
        private boolean focusability = true;
        private boolean wrapSelectorWheel = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder minValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder maxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder defaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /** The platform picker draws its dividers in the theme's colour. */
        public Builder separatorColor(int color) {
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        /** In sp. */
        public Builder textSize(float size) {
            this.textSize = size;
            return this;
        }

        public Builder enableFocusability(boolean focusability) {
            this.focusability = focusability;
            return this;
        }

        public Builder wrapSelectorWheel(boolean wrap) {
            this.wrapSelectorWheel = wrap;
            return this;
        }

        public MaterialNumberPicker build() {
            MaterialNumberPicker picker = new MaterialNumberPicker(context);
            picker.setMinValue(minValue);
            picker.setMaxValue(maxValue);
            picker.setValue(defaultValue);
            picker.setWrapSelectorWheel(wrapSelectorWheel);
            picker.setBackgroundColor(backgroundColor);
            picker.setTextColor(textColor);
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                    context.getResources().getDisplayMetrics()));
            picker.setSelectionDividerHeight(Math.round(context.getResources().getDisplayMetrics().density * 2));
            picker.setDescendantFocusability(focusability ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
            return picker;
        }
    }
}

/*
 * Keeps two text colours and applies one by the view's selected state, which the navigator sets
 * through onSelected and onDeselected. Each setter recolours at once only if its colour is the one
 * in use. Both colours are 0 until set.
 */
package com.belribex.template;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Tab title drawn in the selected color while its tab is selected, else in the normal color.
 */
public class ColoredTitleView extends TextView implements TabTitleView {
    private int normalColor;
    private int selectedColor;

    public ColoredTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        if (!isSelected()) {
            setTextColor(normalColor);
        }
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        if (isSelected()) {
            setTextColor(selectedColor);
        }
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setSelected(true);
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setSelected(false);
        setTextColor(normalColor);
    }
}

package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The description text of the select-feature list card; its height is set by the card.
 */
public class AdjustableTextView extends TextView {
    public AdjustableTextView(Context context) {
        super(context);
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

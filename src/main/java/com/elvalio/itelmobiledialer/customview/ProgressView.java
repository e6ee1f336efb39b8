package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The small spinner shown while a rate or a check is on its way; callers hide it when the answer
 * comes, so it is always indeterminate.
 */
public class ProgressView extends ProgressBar {

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleSmall);
        setIndeterminate(true);
    }
}

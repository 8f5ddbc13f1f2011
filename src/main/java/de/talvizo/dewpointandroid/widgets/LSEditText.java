/*
 * EditText subclass that only forwards the three standard view constructors, so it can be created
 * in code or inflated from XML with or without a style.
 */
package de.talvizo.dewpointandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class LSEditText extends EditText  {

    public LSEditText(Context context) {
        super(context);
    }

    public LSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

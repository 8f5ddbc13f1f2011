/*
 * SeekBar that maps a range from MinValue to MaxValue onto the framework's zero-based progress.
 * setMinValue must come before setMaxValue, because setMaxValue computes setMax from the current
 * minimum. setProgress takes a value in that range and stores it shifted by MinValue, and
 * getActualProgress adds MinValue back. For example, with min -5 and max 35 the bar gets max 40,
 * and setProgress(20) stores 25.
 */
package de.talvizo.dewpointandroid.widgets;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Timer;

public class LSSeekBar extends SeekBar {

    /**
     * MinValue starts at 0, so until it is set the bar behaves like a plain SeekBar.
     */
    private int MinValue;
    private int MaxValue;

    private final float THRESHOLD_MULTIPLIER = 2;
    private float lastXPosition;
    Timer changeValuesTimer = null;
    boolean timerExpired = false;
    private boolean restoringState = false;


    public LSSeekBar(Context context) {
        super(context);
    }

    public LSSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }





    public int getMinValue() {
        return MinValue;
    }

    /**
     * This does not recompute the framework max; call setMaxValue afterwards so the span reflects
     * the new minimum.
     */
    public void setMinValue(int minValue) {
        this.MinValue = minValue;
    }

    public int getMaxValue() {
        return MaxValue;
    }

    public void setMaxValue(int maxValue) {
        this.MaxValue = maxValue;
        setMax(maxValue-MinValue);        // recalculate the visible max value
    }

    // the framework restores the saved raw progress through setProgress, which then must not
    // subtract the min value again
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        restoringState = true;
        super.onRestoreInstanceState(state);
        restoringState = false;
    }

    // progress is stored relative to the min value
	@Override
	public synchronized void setProgress(int progress) {
        super.setProgress(restoringState ? progress : progress - MinValue);
	}


	/**
	 * Converts the stored progress back to the caller's range; a stored 25 with min -5 returns 20.
	 */
	public int getActualProgress() {
        return super.getProgress()+MinValue;
	}


    private void doRefreshAfterScaleChange()
    {
        super.postInvalidate();
    }

}

// Stand-in for com.warkiz.widget.OnSeekChangeListener (warkiz/IndicatorSeekBar, not served by
// Maven Central): only the members this app calls.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** The progress changed, by a drag or by setProgress. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}

// Stand-in for com.warkiz.widget.SeekParams (warkiz/IndicatorSeekBar, not served by Maven
// Central): what OnSeekChangeListener.onSeeking hands over.
package com.warkiz.widget;

public class SeekParams {

    public IndicatorSeekBar seekBar;
    public int progress;
    public float progressFloat;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}

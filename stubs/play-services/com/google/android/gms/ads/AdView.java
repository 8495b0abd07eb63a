// Stand-in for Google Mobile Ads' AdView: the ad service is not rebuilt, so a loaded request
// shows a plain placeholder banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        setText(request.getTestDevices().isEmpty() ? "Advertisement" : "Test Advertisement");
    }

    /**
     * Does nothing here, unlike the real AdView.pause().
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setText("");
    }
}

/*
 * A RelativeTimeTextView that takes the library's relative-time text and passes it as the format
 * argument of the format_relative_time_with_prefix string resource. Refresh timing is inherited
 * unchanged from the library view.
 */
package com.quarivex.parent;

import android.content.Context;
import android.util.AttributeSet;

import com.github.curioustechizen.ago.RelativeTimeTextView;

public class PrefixRttv extends RelativeTimeTextView {
    public PrefixRttv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefixRttv(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected CharSequence getRelativeTimeDisplayString(long time, long now) {
        CharSequence originalDisplayString = super.getRelativeTimeDisplayString(time, now);
        return getResources().getString(R.string.format_relative_time_with_prefix, originalDisplayString);
    }
}

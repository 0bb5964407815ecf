/*
 * Identical to PrefixRttv except that the relative-time text from RelativeTimeTextView is passed
 * into the format_relative_time_with_prefix_simple string resource, so the two views differ only
 * in the surrounding wording.
 */
package com.quarivex.parent;

import android.content.Context;
import android.util.AttributeSet;

import com.github.curioustechizen.ago.RelativeTimeTextView;

public class PrefixRttvSimple extends RelativeTimeTextView {
    public PrefixRttvSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefixRttvSimple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected CharSequence getRelativeTimeDisplayString(long time, long now) {
        CharSequence originalDisplayString = super.getRelativeTimeDisplayString(time, now);
        return getResources().getString(R.string.format_relative_time_with_prefix_simple, originalDisplayString);
    }
}

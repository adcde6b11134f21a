// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import android.app.Activity;

/** The Terminal an Android app creates; the activity is not needed to reach the terminal. */
public class TerminalAndroid extends Terminal {
    public TerminalAndroid(Activity activity, TerminalSettings settings) {
        super(settings);
    }
}

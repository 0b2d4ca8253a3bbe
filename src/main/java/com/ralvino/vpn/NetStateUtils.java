/*
 * Reports a network type; getAPNType ignores its context and always returns 1.
 */
package com.ralvino.vpn;

import android.content.Context;

public class NetStateUtils {

    public static int getAPNType(Context context) {
        return 1;
    }

}

// Stand-in for Play Core's in-app update library (not served): the kinds of update flow.
package com.google.android.play.core.install.model;

public final class AppUpdateType {

    public static final int IMMEDIATE = 1;
}

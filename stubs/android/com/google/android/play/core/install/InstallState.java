// Stand-in for Play Core's in-app update library (not served): the state of an update's install.
package com.google.android.play.core.install;

public abstract class InstallState {

    public abstract int installStatus();
}

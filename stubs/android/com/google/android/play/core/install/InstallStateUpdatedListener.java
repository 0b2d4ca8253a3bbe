// Stand-in for Play Core's in-app update library (not served): hears an update's install state.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {

    void onStateUpdate(InstallState state);
}

/*
 * Runnable that fails a pending Flutter method-channel result with error code "UNAVAILABLE" and a
 * fixed message when run.
 */
package com.ralvino.vpn;

import io.flutter.plugin.common.MethodChannel;

class BatteryLevelErrorRunnable implements Runnable {
  final MethodChannel.Result result;

  BatteryLevelErrorRunnable(MethodChannel.Result result) {
    this.result = result;
  }

  @Override
  public void run() {
    result.error("UNAVAILABLE", "Battery level not available.", null);
  }
}

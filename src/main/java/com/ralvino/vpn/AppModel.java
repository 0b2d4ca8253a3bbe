package com.ralvino.vpn;

/**
 * An installed app in the list that MainActivity.sendListOfInstallApp sends to Flutter.
 */
public class AppModel {
}

/*
 * Thread subclass with no run override, so starting it runs nothing.
 */
package com.ralvino.vpn;

public class StartVPNThread extends Thread {


    MainActivity activity;

    public StartVPNThread(String address, String dns1, String dns2, String user, String password, MainActivity mainActivity) {
    }

}

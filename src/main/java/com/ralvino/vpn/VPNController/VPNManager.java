/*
 * Empty class: it declares no fields, constructors or methods.
 */
package com.ralvino.vpn.VPNController;

public class VPNManager {

}

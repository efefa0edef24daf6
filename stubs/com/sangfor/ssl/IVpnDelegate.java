/*
 * Stand-in for the Sangfor SSL VPN client SDK (not served by any registry): only the members
 * that this app calls. The real SDK makes these callbacks; this stand-in makes none of its own.
 */
package com.sangfor.ssl;

public interface IVpnDelegate {

    void vpnCallback(int vpnResult, int authType);

    void vpnRndCodeCallback(byte[] data);

    void reloginCallback(int stage, int result);
}

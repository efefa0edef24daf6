/*
 * Stand-in for the Sangfor SSL VPN client SDK (not served by any registry): the session id,
 * which only an L3VPN tunnel of the real SDK sets, is none here.
 */
package com.sangfor.ssl.service.setting;

public class SystemConfiguration {

    private static final SystemConfiguration INSTANCE = new SystemConfiguration();

    public static SystemConfiguration getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return null;
    }
}

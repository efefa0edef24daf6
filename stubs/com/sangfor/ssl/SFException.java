/*
 * Stand-in for the Sangfor SSL VPN client SDK (not served by any registry): the exception that
 * SangforAuth.init declares.
 */
package com.sangfor.ssl;

public class SFException extends Exception {

    public SFException(String message) {
        super(message);
    }
}

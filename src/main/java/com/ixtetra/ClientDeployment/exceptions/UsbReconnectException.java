/*
 * Carries a message and the fixed error code 1; the overlay shows it as [code: 1] after the
 * message, as MainTest expects.
 */
package com.ixtetra.ClientDeployment.exceptions;

/**
 * No serial USB device is attached: the user has to (re)connect it.
 */
public class UsbReconnectException extends Exception {

    private final static int ERROR_CODE = 1;

    public UsbReconnectException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return ERROR_CODE;
    }
}

/*
 * Carries a message and the fixed error code 2, which ConnectionHelper shows on the overlay with
 * the message.
 */
package com.ixtetra.ClientDeployment.exceptions;

/**
 * The serial USB device was found but could not be opened.
 */
public class UsbDriverNotFoundException extends Exception {

    private final static int ERROR_CODE = 2;

    public UsbDriverNotFoundException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return ERROR_CODE;
    }
}

/*
 * Stand-in for the Acer cloud SDK (com.acer.aop), which is not served: the checked exception
 * its client calls declare. Written from the callers' catch blocks.
 */
package com.acer.aop.exception;

/**
 * A failed cloud SDK call. Checked, because the callers catch it around isLoggedIn() and
 * getAccountId().
 */
public class AcerCloudException extends Exception {

    public AcerCloudException(String message) {
        super(message);
    }
}

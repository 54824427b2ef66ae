/*
 * Stand-in for the Acer cloud SDK (com.acer.aop), which is not served: the exception initSDK
 * declares for a bad argument. Written from the callers' catch blocks.
 */
package com.acer.aop.exception;

/**
 * A cloud SDK call given an argument it cannot use. Callers catch it beside
 * AcerCloudIllegalStateException, so neither of the two extends the other.
 */
public class AcerCloudIllegalArgumentException extends AcerCloudException {

    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }
}

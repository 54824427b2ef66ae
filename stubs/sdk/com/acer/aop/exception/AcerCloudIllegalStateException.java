/*
 * Stand-in for the Acer cloud SDK (com.acer.aop), which is not served: the exception initSDK and
 * deInitSDK declare for a client in the wrong state. Written from the callers' catch blocks.
 */
package com.acer.aop.exception;

/**
 * A cloud SDK call made in a state that does not allow it. Callers catch it beside
 * AcerCloudIllegalArgumentException, so neither of the two extends the other.
 */
public class AcerCloudIllegalStateException extends AcerCloudException {

    public AcerCloudIllegalStateException(String message) {
        super(message);
    }
}

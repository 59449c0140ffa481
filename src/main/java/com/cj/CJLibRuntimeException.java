package com.cj;

/**
 * Unchecked wrapper for a failure inside the kit, such as Google Play services not answering.
 */
class CJLibRuntimeException extends RuntimeException {
    CJLibRuntimeException(Exception cause) {
        super(cause);
    }
}

// Stand-in for the online SDK's exception for an API answer whose state is an error.
package com.selvanix.core.exceptions;

public class ResponseErrorException extends Exception {
    public ResponseErrorException(int state, String message) {
        super(state + ": " + message);
    }
}

// Stand-in for the online SDK's exception for a token the server no longer accepts.
package com.selvanix.core.exceptions;

public class AuthExpiredException extends Exception {
    public AuthExpiredException(String message) {
        super(message);
    }
}

// Stand-in for the UMP SDK's error (see UserMessagingPlatform.java).
package com.google.android.ump;

public final class FormError {

    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

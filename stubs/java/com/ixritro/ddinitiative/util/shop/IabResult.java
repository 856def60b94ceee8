package com.ixritro.ddinitiative.util.shop;

/**
 * Stand-in: the outcome of a billing call, a response code and its message.
 */
public class IabResult {

    static final int OK = 0;
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}

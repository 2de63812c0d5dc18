package com.lorlabex.ui.account.user;

/**
 * The state the SDK reports to the account panel (5001 busy, 5002 done, 1101... results).
 */
public class KGUIStatus {
    private int statusCode;
    private String statusMessage;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}

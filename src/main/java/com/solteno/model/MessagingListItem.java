package com.solteno.model;

/**
 * One chat message of the current ride; type 3 is shown on the right side.
 */
public class MessagingListItem {
    private String messageText;
    private int messageType;

    public String getMessageText() {
        return messageText;
    }

    /**
     * Only type 3 is drawn on the right side; the field stays 0 until this is called.
     */
    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}

package com.miroro.udriver.Messages;

/**
 * A reply that reports success (successYN 1) and a message for the driver.
 */
public class BasicMessage extends AbstractMessage {
    private int successYN;
    private String successYNMessage;

    public int getSuccessYN() { return successYN; }
    public String getSuccessYNMessage() { return successYNMessage; }
}

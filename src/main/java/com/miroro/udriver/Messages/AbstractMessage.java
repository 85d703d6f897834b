package com.miroro.udriver.Messages;

/**
 * Every dispatch message carries its type; replies are parsed once as this class to read it.
 */
public class AbstractMessage {
    protected int type;

    public int getType() { return type; }
}

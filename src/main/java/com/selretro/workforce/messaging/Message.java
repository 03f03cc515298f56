package com.selretro.workforce.messaging;

import java.io.IOException;

/**
 * Timestamp, sender and recipient are read-only here; only type and time-to-live can be set.
 */
public interface Message {
    /**
     * Key used to register a message as 'Send Message', essentially a message that is sent from a client of the
     * messaging system to a destination (ie a queue).
     */
    public static final String SEND_MESSAGE = "send_message";//$NON-NLS-1$

    long getTimestamp();

    void setTimeToLive(long timeInMilliseconds);

    String getSenderDomain();

    String getMessageID();

    String getSender();

    String getRecipient();

    void setType(String type);

    String getType();

    boolean isRedelivered();

    void writeBoolean(boolean data) throws IOException;

    /**
     * Unlike the other writes, this throws MessagingException, so callers need both handlers.
     */
    void writeUTF(String data) throws MessagingException;

    void writeShort(short data) throws IOException;

    void writeInt(int data) throws IOException;

    void writeLong(long data) throws IOException;

    void writeBytes(byte data[]) throws IOException;

    boolean readBoolean() throws IOException;

    short readShort() throws IOException;

    int readInt() throws IOException;

    long readLong() throws IOException;

    String readUTF() throws IOException;

    int readBytes(byte data[]) throws IOException;
}

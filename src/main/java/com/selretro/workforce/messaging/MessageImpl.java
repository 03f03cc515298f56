/*
 * Keeps a message's header fields next to a growing payload buffer. Write calls append to the
 * buffer in order, and read calls consume a copy of it from the start, so a handler must read
 * values in the same order and forms the sender wrote them. marshal lays the header out as six
 * optional strings, two longs and a length-prefixed payload. unmarshal reads the same layout back
 * and resets the read position.
 */
package com.selretro.workforce.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to or from the gateway: its header (id, sender, recipient, destination, type, times)
 * and a payload written and read in order with the DataOutput/DataInput forms. marshal and
 * unmarshal keep the whole message in the message store.
 */
public class MessageImpl implements Message {

    private String messageID;
    private String sender;
    private String senderDomain;
    private String recipient;
    private String destination;
    private String type;
    private long timestamp;
    private long timeToLive;
    private boolean redelivered;

    private ByteArrayOutputStream payloadOut = new ByteArrayOutputStream();
    private DataOutputStream writer = new DataOutputStream(payloadOut);
    /**
     * Created on the first read from a snapshot of the buffer. Values written after reading has
     * begun are not seen by later reads until setPayload drops this reader.
     */
    private DataInputStream reader;

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    @Override
    public void setTimeToLive(long timeInMilliseconds) {
        this.timeToLive = timeInMilliseconds;
    }

    @Override
    public String getSenderDomain() {
        return senderDomain;
    }

    public void setSenderDomain(String senderDomain) {
        this.senderDomain = senderDomain;
    }

    @Override
    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    @Override
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setRecipient(ToUser recipient) {
        this.recipient = ToUser.getValue(recipient);
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(ToDestination destination) {
        this.destination = ToDestination.getValue(destination);
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isRedelivered() {
        return redelivered;
    }

    /** The payload as written so far (or as set); reading starts again from its beginning. */
    public byte[] getPayload() {
        return payloadOut.toByteArray();
    }

    public void setPayload(byte[] payload) {
        payloadOut.reset();
        payloadOut.write(payload, 0, payload.length);
        // Dropping the reader makes the next read start at the first byte of the new payload.
        reader = null;
    }

    @Override
    public void writeBoolean(boolean data) throws IOException {
        writer.writeBoolean(data);
    }

    @Override
    public void writeUTF(String data) throws MessagingException {
        // DataOutputStream.writeUTF fails with UTFDataFormatException when the modified UTF-8 form
        // is longer than 65535 bytes. That failure arrives here and is wrapped in
        // MessagingException with the text in its message.
        try {
            writer.writeUTF(data);
        } catch (IOException e) {
            throw new MessagingException("Couldn't write " + data, e);
        }
    }

    @Override
    public void writeShort(short data) throws IOException {
        writer.writeShort(data);
    }

    @Override
    public void writeInt(int data) throws IOException {
        writer.writeInt(data);
    }

    @Override
    public void writeLong(long data) throws IOException {
        writer.writeLong(data);
    }

    @Override
    public void writeBytes(byte[] data) throws IOException {
        writer.write(data);
    }

    private DataInputStream reader() {
        if (reader == null) {
            reader = new DataInputStream(new ByteArrayInputStream(payloadOut.toByteArray()));
        }
        return reader;
    }

    @Override
    public boolean readBoolean() throws IOException {
        return reader().readBoolean();
    }

    @Override
    public short readShort() throws IOException {
        return reader().readShort();
    }

    @Override
    public int readInt() throws IOException {
        return reader().readInt();
    }

    @Override
    public long readLong() throws IOException {
        return reader().readLong();
    }

    @Override
    public String readUTF() throws IOException {
        return reader().readUTF();
    }

    /** Fills data from the payload; returns the count read, fewer only at the payload's end. */
    @Override
    public int readBytes(byte[] data) throws IOException {
        int read = 0;
        // A single read may return fewer bytes than asked, so this loops until data is full or
        // read returns -1 at the end. For a 10-byte array with 4 bytes left it returns 4, and for
        // an empty array it returns 0 without reading.
        while (read < data.length) {
            int n = reader().read(data, read, data.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    /** The whole message, header and payload, as bytes for the message store. */
    public byte[] marshal() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each field is a presence flag, then its writeUTF form only when the field is set. The
        // order here must match the header indexes in unmarshal. For example, an ID of "A" with
        // the other five fields null takes 1+2+1 bytes plus five 1-byte flags, which is 9 bytes.
        // With the two longs, the 4-byte length and a 3-byte payload, the whole message is 32
        // bytes.
        for (String s : new String[] {messageID, sender, senderDomain, recipient, destination, type}) {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
        out.writeLong(timestamp);
        out.writeLong(timeToLive);
        byte[] payload = getPayload();
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        return bytes.toByteArray();
    }

    public void unmarshal(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String[] header = new String[6];
        for (int i = 0; i < header.length; i++) {
            header[i] = in.readBoolean() ? in.readUTF() : null;
        }
        messageID = header[0];
        sender = header[1];
        senderDomain = header[2];
        recipient = header[3];
        destination = header[4];
        type = header[5];
        timestamp = in.readLong();
        timeToLive = in.readLong();
        // A stored length larger than the bytes left makes readFully throw EOFException, and the
        // header fields above have already been overwritten by then.
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        // setPayload both stores the bytes and clears the reader, so reads after unmarshal begin
        // at the payload's start.
        setPayload(payload);
    }
}

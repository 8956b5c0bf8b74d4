/*
 * One stateless shared instance encodes for publishers and broadcasts, and decodes for consumers
 * and BroadcastService.
 */
package kd.bos.mq.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Message to bytes and back, by Java serialization.
 */
public class MessageSerde {

    private static final MessageSerde instance = new MessageSerde();

    public static MessageSerde get() {
        return instance;
    }

    public byte[] encode(Message message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // toByteArray runs after the stream is closed, so all buffered output is in the bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
        return bytes.toByteArray();
    }

    public Message decode(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // Data that holds anything but a Message fails the cast, and is rethrown as
            // KDException like IO and missing-class errors.
            return (Message) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }
}

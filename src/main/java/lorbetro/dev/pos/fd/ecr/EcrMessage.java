/*
 * Common base: each message encodes itself to bytes and accepts indexed fields.
 */
package lorbetro.dev.pos.fd.ecr;

public abstract class EcrMessage {

    public abstract byte[] getBytes();

    public abstract void setParameter(int field, byte[] value);
}

/*
 * Builds a framed byte message for a start-of-operation request: a 0x02 start byte, the packet
 * number, then 32 optional data fields each preceded by a 0x1C separator, closed by 0x03 and a
 * checksum from the inherited calcCrc. Callers fill the public dt fields directly and then call
 * getBytes, which reads them in order from dt1 to dt32. The nested TransactionType holds byte
 * codes for transaction kinds.
 */
package lorbetro.dev.pos.point.commands;

public class StartOfOperation extends Command{
    /**
     * Second byte of every frame. The constructor sets it to 0x31, and it can be reassigned before
     * getBytes is called.
     */
    public byte packetNr;
    /**
     * Data fields are written in numeric order. A null field adds no bytes, but its separator is
     * still emitted, so every field keeps a fixed position in the frame.
     */
    public byte[] dt1;
    public byte[] dt2;
    public byte[] dt3;
    public byte[] dt4;
    public byte[] dt5;
    public byte[] dt6;
    public byte[] dt7;
    public byte[] dt8;
    public byte[] dt9;
    public byte[] dt10;
    public byte[] dt11;
    public byte[] dt12;
    public byte[] dt13;
    public byte[] dt14;
    public byte[] dt15;
    public byte[] dt16;
    public byte[] dt17;
    public byte[] dt18;
    public byte[] dt19;
    public byte[] dt20;
    public byte[] dt21;
    public byte[] dt22;
    public byte[] dt23;
    public byte[] dt24;
    public byte[] dt25;
    public byte[] dt26;
    public byte[] dt27;
    public byte[] dt28;
    public byte[] dt29;
    public byte[] dt30;
    public byte[] dt31;
    public byte[] dt32;
    
    /**
     * Sets only the packet number; every dt field starts out null.
     */
    public StartOfOperation() {
        packetNr = 0x31;
    }
    
    @Override
    public void setParameter(int index, byte[] parameter) {
    }
    
    /**
     * Writes header, fields, terminator and checksum into a 200-byte scratch buffer, then returns
     * a copy trimmed to the bytes actually written. The fixed parts take 35 bytes (0x02, packet
     * number, 32 separators, 0x03), so field contents plus checksum must fit in 165 bytes.
     * Otherwise a write runs past the buffer and throws ArrayIndexOutOfBoundsException.
     */
    public byte[] getBytes() {
        byte[] messageFinal;
        
        byte[] message = new byte[200];
        message[0] = 0x02;
        message[1] = packetNr;
        // This separator comes before dt1. Each later field gets its own separator in front of it,
        // giving 32 separators for 32 fields.
        message[2] = 0x1C;
        int messagePointer = 3;
        if(dt1 != null) {
            for (int i = 0; i < dt1.length; i++) {
                message[messagePointer++] = dt1[i];
            }
        }
        // Written even when dt1 is null, so an empty field shows up as two adjacent 0x1C bytes.
        message[messagePointer++] = 0x1C;
        if(dt2 != null) {
            for (int i = 0; i < dt2.length; i++) {
                message[messagePointer++] = dt2[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt3 != null) {
            for (int i = 0; i < dt3.length; i++) {
                message[messagePointer++] = dt3[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt4 != null) {
            for (int i = 0; i < dt4.length; i++) {
                message[messagePointer++] = dt4[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt5 != null) {
            for (int i = 0; i < dt5.length; i++) {
                message[messagePointer++] = dt5[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt6 != null) {
            for (int i = 0; i < dt6.length; i++) {
                message[messagePointer++] = dt6[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt7 != null) {
            for (int i = 0; i < dt7.length; i++) {
                message[messagePointer++] = dt7[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt8 != null) {
            for (int i = 0; i < dt8.length; i++) {
                message[messagePointer++] = dt8[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt9 != null) {
            for (int i = 0; i < dt9.length; i++) {
                message[messagePointer++] = dt9[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt10 != null) {
            for (int i = 0; i < dt10.length; i++) {
                message[messagePointer++] = dt10[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt11 != null) {
            for (int i = 0; i < dt11.length; i++) {
                message[messagePointer++] = dt11[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt12 != null) {
            for (int i = 0; i < dt12.length; i++) {
                message[messagePointer++] = dt12[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt13 != null) {
            for (int i = 0; i < dt13.length; i++) {
                message[messagePointer++] = dt13[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt14 != null) {
            for (int i = 0; i < dt14.length; i++) {
                message[messagePointer++] = dt14[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt15 != null) {
            for (int i = 0; i < dt15.length; i++) {
                message[messagePointer++] = dt15[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt16 != null) {
            for (int i = 0; i < dt16.length; i++) {
                message[messagePointer++] = dt16[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt17 != null) {
            for (int i = 0; i < dt17.length; i++) {
                message[messagePointer++] = dt17[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt18 != null) {
            for (int i = 0; i < dt18.length; i++) {
                message[messagePointer++] = dt18[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt19 != null) {
            for (int i = 0; i < dt19.length; i++) {
                message[messagePointer++] = dt19[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt20 != null) {
            for (int i = 0; i < dt20.length; i++) {
                message[messagePointer++] = dt20[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt21 != null) {
            for (int i = 0; i < dt21.length; i++) {
                message[messagePointer++] = dt21[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt22 != null) {
            for (int i = 0; i < dt22.length; i++) {
                message[messagePointer++] = dt22[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt23 != null) {
            for (int i = 0; i < dt23.length; i++) {
                message[messagePointer++] = dt23[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt24 != null) {
            for (int i = 0; i < dt24.length; i++) {
                message[messagePointer++] = dt24[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt25 != null) {
            for (int i = 0; i < dt25.length; i++) {
                message[messagePointer++] = dt25[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt26 != null) {
            for (int i = 0; i < dt26.length; i++) {
                message[messagePointer++] = dt26[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt27 != null) {
            for (int i = 0; i < dt27.length; i++) {
                message[messagePointer++] = dt27[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt28 != null) {
            for (int i = 0; i < dt28.length; i++) {
                message[messagePointer++] = dt28[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt29 != null) {
            for (int i = 0; i < dt29.length; i++) {
                message[messagePointer++] = dt29[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt30 != null) {
            for (int i = 0; i < dt30.length; i++) {
                message[messagePointer++] = dt30[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt31 != null) {
            for (int i = 0; i < dt31.length; i++) {
                message[messagePointer++] = dt31[i];
            }
        }
        message[messagePointer++] = 0x1C;
        if(dt32 != null) {
            for (int i = 0; i < dt32.length; i++) {
                message[messagePointer++] = dt32[i];
            }
        }
        // The terminator goes in before the checksum. messagePointer has already moved past it, so
        // calcCrc gets a length that covers everything from 0x02 through 0x03.
        message[messagePointer++] = 0x03;
        byte[] cs = calcCrc(message, messagePointer);
        // Checksum bytes follow the terminator directly; how many depends on the array calcCrc
        // returns.
        for (int i = 0; i < cs.length; i++) {
            message[messagePointer++] = cs[i];
        }
        // Only the first messagePointer bytes are copied out. For example, with all fields null
        // and an n-byte checksum, the result is 35 + n bytes long.
        messageFinal = new byte[messagePointer];
        System.arraycopy(message, 0, messageFinal, 0, messagePointer);
        return messageFinal;
    }
    
    /**
     * These are compile-time constants, so they can be read as
     * StartOfOperation.TransactionType.SALE without an outer instance, even though the class is
     * not static.
     */
    public class TransactionType{
        public static final byte SALE = 0x30;
        public static final byte VOID = 0x31;
        public static final byte RETURN = 0x32;
        public static final byte RESERVATION = 0x33;
        public static final byte PREPAID = 0x34;
        public static final byte RECEIPT_DATA = 0x37;
        public static final byte BATCH = 0x39;
    }
}

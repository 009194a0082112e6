/*
 * Decodes bytes arriving from the pinpad link and routes them. Single-byte packets are ACK, NAK or
 * EOT signals, packets starting with 2 carry one framed message, and packets starting with 1 carry
 * one chunk of a multi-packet message. Framed packets are CRC-checked, which also answers the
 * device with ACK or NAK, and their tag-length-value fields are then decoded into an InpasMessage.
 * Chunks are appended to a static buffer until the header says no more follow, then decoded the
 * same way. Decoded messages go by operation code to the registered sale or batch listener, or to
 * HostConnection for host-link requests.
 */
package lorbetro.dev.pos.inpas;

import java.util.Arrays;

import lorbetro.dev.pos.inpas.commands.InpasMessage;
import lorbetro.dev.pos.inpas.interfaces.InpasBatchInterface;
import lorbetro.dev.pos.inpas.interfaces.InpasSaleInterface;
import lorbetro.dev.pos.inpas.network.HostConnection;
import lorbetro.log.Log;
import lorbetro.utils.Utils;

public class InpasParser {

    private static final String TAG = InpasParser.class.getSimpleName();
    /**
     * Reassembly buffer shared across data packets; null means no multi-packet transfer is in
     * progress, and packetDataBufferOffset counts the payload bytes already stored in it.
     */
    private static byte[] packetDataBuffer;
    private static int packetDataBufferOffset = 0;

    /**
     * Each listener slot holds one registration, so a new set call replaces the previous one, and
     * results that arrive while a slot is null are dropped.
     */
    private static InpasSaleInterface saleInterface = null;
    private static InpasBatchInterface batchInterface = null;

    public static void setSaleInterface(InpasSaleInterface callback) {
        saleInterface = callback;
    }

    public static void removeSaleInterface() {
        saleInterface = null;
    }

    public static void setBatchInterface(InpasBatchInterface callback) {
        batchInterface = callback;
    }

    public static void removeBatchInterface() {
        batchInterface = null;
    }

    public static void parse(byte[] packet) {
        Log.d(TAG, "INPAS command detected");
        Log.d(TAG, "RCV: ["+ packet.length +"] " + Utils.binToPrintable(packet));
        // ACK and NAK bytes are passed to the send queue, which decides whether to move to the
        // next message or resend the current one.
        if(packet.length == 1 && packet[0] == 6) {
            Log.d(TAG, "ACK received!");
            InpassCommandManager.processAckNak((byte) 6);
        } else if (packet.length == 1 && packet[0] == 21) {
            Log.e(TAG, "NAK received!");
            InpassCommandManager.processAckNak((byte) 21);
        } else if(packet.length > 1 && packet[0] == 2) {
            // Five bytes is the minimum for the marker, the two bytes after it and the two CRC
            // bytes, so the copy range below cannot go negative.
            if(packet.length < 5) {
                Log.e(TAG, "Message packet too short!");
                return;
            }
            if(!checkCRC(packet)) return;
            // Skips the marker and the two bytes after it and drops the trailing CRC; for example,
            // a 10-byte packet yields bytes 3 to 7, five bytes of fields.
            InpasMessage response = parseFields(Arrays.copyOfRange(packet, 3, packet.length - 2));
            Log.d(TAG, "Received message:\r\n" + response.toString());
            parseInpasMessage(response);
        } else if(packet.length > 1 && packet[0] == 1) {
            // Three bytes cover the marker and the two CRC bytes.
            if(packet.length < 3) {
                Log.e(TAG, "Data packet too short!");
                return;
            }
            if(!checkCRC(packet)) return;
            // Only the marker and CRC are stripped here; parsePacketData reads the length and
            // header bytes that remain.
            parsePacketData(Arrays.copyOfRange(packet, 1, packet.length - 2));
        } else if(packet.length == 1 && packet[0] == 4) {
            Log.d(TAG, "EOT received!");
        } else {
            Log.e(TAG, "Unable to parse command!");
        }
    }

    /**
     * Reads repeated records of one tag byte, a two-byte length with the low byte first, and that
     * many value bytes, storing each value in the message under its tag. A truncated length or a
     * value running past the end stops decoding, and the fields read so far are returned.
     */
    private static InpasMessage parseFields(byte[] data) {
        InpasMessage response = new InpasMessage();
        int offset = 0;
        int field;
        int length;
        while (offset < data.length) {
            field = data[offset++];
            if (offset + 2 > data.length) {
                Log.e(TAG, "truncated field length");
                break;
            }
            // two length bytes, least significant first
            byte[] lengthBytes = Arrays.copyOfRange(data, offset, offset+2);
            offset += 2;
            String h = "";
            // Builds the hex text high byte first, and adding 256 turns a negative signed byte
            // back into the range 0 to 255; for example, low byte 0x0A and high byte 0x01 give
            // 0x010A, which is 266.
            for(int i = lengthBytes.length -1; i >= 0; i--) {
                h += Utils.zeroPad2(lengthBytes[i] < 0 ? Integer.toHexString(lengthBytes[i]+256) : Integer.toHexString(lengthBytes[i]));
            }
            length = Integer.parseInt(h, 16);
            if (length > data.length - offset) {
                Log.e(TAG, "field length exceeds message data");
                break;
            }
            byte[] fieldData = Arrays.copyOfRange(data, offset, offset + length);
            offset += length;
            response.setField(field, fieldData);
        }
        return response;
    }

    /**
     * Payload layout after the marker: two bytes of total length with the low byte first (only
     * logged), two bytes of header length, the header itself, then payload bytes that are appended
     * to the reassembly buffer.
     */
    private static void parsePacketData(byte[] data) {
        if (data.length < 4) {
            Log.e(TAG, "packet data too short");
            return;
        }
        int dataLength = Utils.bytes2ToInt(data[1], data[0]);
        Log.d(TAG, "data length = " + dataLength);

        short header_length = Utils.bytesToShort(data[3], data[2]);
        Log.d(TAG, "header length = " + header_length);
        int header_offset = 4 + header_length;
        // A negative short or a header that runs past the end of the data rejects the packet; for
        // example, a header length of 6 puts the payload at offset 10.
        if (header_length < 0 || header_offset > data.length) {
            Log.e(TAG, "invalid header length");
            return;
        }
        
        int noMoreDataPackets = parsePacketHeader(Arrays.copyOfRange(data, 4, header_offset));
        
        // A flag of 1 means more packets follow, and the buffer is created only at the first such
        // packet so that later chunks keep appending.
        if (noMoreDataPackets == 1 && packetDataBuffer == null) {
            Log.w(TAG, "initializing buffer for packet data...");
            packetDataBuffer = new byte[65535];
            packetDataBufferOffset = 0;
        }

        // A packet that reports 0 while no buffer is open has nowhere to go and is dropped.
        if (packetDataBuffer == null) {
            Log.e(TAG, "packet data received without buffer initialization");
            return;
        }
        // Overflow discards the whole transfer, not just this chunk, so the next transfer starts
        // from an empty buffer.
        if (data.length - header_offset > packetDataBuffer.length - packetDataBufferOffset) {
            Log.e(TAG, "packet data exceeds buffer size, resetting buffer");
            packetDataBufferOffset = 0;
            packetDataBuffer = null;
            return;
        }

        System.arraycopy(data, header_offset, packetDataBuffer, packetDataBufferOffset, data.length - header_offset);
        packetDataBufferOffset += data.length - header_offset;

        Log.i(TAG, "packet data in buffer, off = " + packetDataBufferOffset);

        // A flag of 0 marks the last chunk, and all stored bytes are then decoded as one field
        // list.
        if(noMoreDataPackets == 0) {
            // all packets are received!
            Log.i(TAG, "all packets are received! " + packetDataBufferOffset);
            InpasMessage inpasMessage = parseFields(Arrays.copyOfRange(packetDataBuffer, 0, packetDataBufferOffset));
            Log.w(TAG, "resetting buffer for packet data...");
            // The buffer is reset before dispatch, so the next transfer starts fresh even if the
            // listener call throws.
            packetDataBufferOffset = 0;
            packetDataBuffer = null;
            parseInpasMessage(inpasMessage);
            Log.w(TAG, inpasMessage.toString());
        }
    }

    /**
     * Walks the header's tag/length/value records and returns the numeric text of tag 0x02, the
     * more-packets flag. If that tag is absent the result is 0, which the caller treats as the
     * last chunk.
     */
    private static int parsePacketHeader(byte[] header) {
        int field, length;
        byte[] data;

        int noMoreDataPackets = 0, offset = 0;
        Log.d(TAG, "parsing header: " + Utils.binToPrintable(header));
        while(offset < header.length) {
            field = header[offset++];
            if (offset + 2 > header.length) {
                Log.e(TAG, "truncated header field length");
                break;
            }
            // The arguments are passed in reverse order to match the low-byte-first layout that
            // field lengths use.
            length = Utils.bytes2ToInt(header[offset+1], header[offset]);
            offset += 2;
            if (length < 0 || length > header.length - offset) {
                Log.e(TAG, "header field length exceeds header");
                break;
            }
            data = Arrays.copyOfRange(header, offset, offset + length);
            offset += length;
            Log.d(TAG,  String.format("h[%d] [%d] ", field, length) + Utils.binToPrintable(data));
            switch (field) {
                case 0x02:
                    noMoreDataPackets = Integer.parseInt(new String(data));
                    break;
            }
        }
        return noMoreDataPackets;
    }
    
    /**
     * Operation codes 1 and 4 match the sale and void requests built by InpassCommandManager, and
     * both are reported through the sale listener; 59 matches the batch request, and 63 carries
     * host-link requests from the device.
     */
    private static void parseInpasMessage(InpasMessage message) {
        Log.i(TAG, "Parsing INPAS message...");

        switch (message.getOperationCode()) {
            case 1: {
                Log.i(TAG, "1st command");
                processCommand1(message);
            }
            break;

            case 4: {
                Log.i(TAG, "4 command");
                processCommand4(message);
            }
            break;

            case 59: {
                Log.i(TAG, "59 command");
                parseCommand59(message);
            }
            break;

            case 63: {
                Log.i(TAG, "63 command");
                processCommand63(message);
            }
            break;

            default:
                Log.e(TAG, "unknown command");
                break;
        }
    }

    private static void processCommand1(InpasMessage message) {
        if (saleInterface != null)
            saleInterface.saleResult(message);
    }

    private static void processCommand4(InpasMessage message) {
        if (saleInterface != null)
            saleInterface.saleResult(message);
    }

    private static void parseCommand59(InpasMessage message) {
        if (batchInterface != null)
            batchInterface.batchResult(message);
    }

    private static void processCommand63(InpasMessage message) {
        // Field 65 holds the user command as decimal text; when it is absent the value becomes 0
        // and falls to the unknown branch.
        int userCmd = message.getField(65) != null ? Integer.parseInt(new String(message.getField(65))) : 0;

        switch (userCmd) {
            case 16: processHostConnectDisconnect(message); break;
            case 17:
                processSendReceiveData(message); break;
            default: Log.e(TAG, "Unknown user cmd - " + userCmd);
        }
    }


    private static void processHostConnectDisconnect(InpasMessage message) {
        Log.d(TAG, "processing host connection...");
        // Field 64 selects the action: 1 connects, 0 disconnects, and a missing field yields -1,
        // so nothing happens.
        int getConnect = message.getField(64) != null ? Integer.parseInt(new String(message.getField(64))) : -1;
        // host address and port separated by ';'
        String data = message.getField(70) != null ? new String(message.getField(70)) : "";
        // Field 70 is split at ';', with input[0] used as the host and input[1] parsed as the port
        // number.
        String[] input = data.split(";");
        if(getConnect == 1) {
            HostConnection.connectToServer(input[0], Integer.parseInt(input[1]));
        } else if (getConnect == 0) {
            HostConnection.disconnectFromServer();
        }
    }

    private static void processSendReceiveData(InpasMessage message) {
        Log.d(TAG, "processing send/receive data");
        // Here field 64 is 0 to forward the bytes of field 70 to the host, and 1 to fetch what the
        // host has sent back.
        int sendReceive = message.getField(64) != null ? Integer.parseInt(new String(message.getField(64))) : -1;
        if(sendReceive == 0) {
            Log.d(TAG, "send data to host");
            HostConnection.sendData(message.getField(70));
        } else if(sendReceive == 1) {
            Log.d(TAG, "receive from host");
            HostConnection.obtainReceivedData();
        }
    }

    /**
     * The CRC covers every byte except the last two, which hold it high byte first. The result is
     * also answered to the device, ACK on a match and NAK otherwise, so every framed packet gets a
     * reply before it is decoded.
     */
    private static boolean checkCRC(byte[] packet) {
        int crc16 = InpasMessage.crc16msb(packet, packet.length - 2);
        Log.d(TAG, "crc = " + crc16);
        byte crc16msb = (byte) ((crc16 & 0xff00) >> 8);
        byte crc16lsb = (byte) (crc16 & 0x00ff);
        byte checksum = packet[packet.length - 2];
        byte lChecksum = packet[packet.length - 1];
        if(crc16msb == checksum && crc16lsb == lChecksum) {
            Log.d(TAG, "CRC OK");
            InpassCommandManager.ACK();
            return true;
        } else {
            Log.e(TAG, "CRC NOT OK");
            InpassCommandManager.NAK();
            return false;
        }
    }

    /**
     * Called by the send queue after its retries run out, and both listeners are told because the
     * failed message may belong to either.
     */
    public static void noResponseFromPinpad() {
        if (saleInterface != null)
            saleInterface.noResponseFromPinpad();
        if (batchInterface != null)
            batchInterface.noResponseFromPinpad();
    }

}

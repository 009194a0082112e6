/*
 * Builds the binary sync datagrams the client sends: a 10-byte header followed by extensions, each
 * serialised by an AbstractExtention subclass. Each make* method assembles a state extension and
 * any text extensions, then copies the sequence number from XConfiguration into the static
 * SyncHeader.syncId. It advances that counter while wasZeroSync is set, records lastSentSyncIndex,
 * logs the packet and returns the bytes. The buffer size is the sum of sizeOf over the extensions,
 * computed before any getBytes writes into it, so both methods of each extension must agree.
 */
package belmeria.network;

import android.text.TextUtils;

import java.util.List;

import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.XConfiguration;
import belmeria.utils.XLogger;

public class XCommand
{
    private static final String TAG = "XCommand";
    private SyncHeader syncHeader = new SyncHeader();
    public static final byte ZERO_SYNC = 0x00;

    public static byte[] makeSimpleSync(byte serviceState, short track)
    {
        SyncHeader sHeader = new SyncHeader();

        StateExtention stateExt = new StateExtention(serviceState, track);

        sHeader.setExtentions(new AbstractExtention[] { stateExt });

        // The id written is the configured index before any advance. While wasZeroSync is set, the
        // index steps by one and wraps after 127. With syncIndex 126, this packet carries 126 and
        // leaves 127, and the next carries 127 and leaves 0. Reaching 0 also clears wasZeroSync
        // and lastReceivedSyncIndex, so later calls send 0 without advancing while the flag stays
        // false.
        SyncHeader.syncId = XConfiguration.getInstance().syncIndex;

        if (XConfiguration.getInstance().wasZeroSync)
        {
            if (XConfiguration.getInstance().syncIndex == 127)
                XConfiguration.getInstance().syncIndex = 0;
            else
                XConfiguration.getInstance().syncIndex++;

            if (XConfiguration.getInstance().syncIndex == 0)
            {
                XConfiguration.getInstance().wasZeroSync = false;
                XConfiguration.getInstance().lastReceivedSyncIndex = 0;
            }
        }

        XConfiguration.getInstance().lastSentSyncIndex = SyncHeader.syncId;

        XLogger.getInstance().i("OUT",
                "SYNC_SND: SyncId:" + SyncHeader.syncId +
                        "; State:" + serviceState +
                        "; Iteration:" + track +
                        "; " + NavigationService.GPS_STATE, true);

        return sHeader.getBytes();
    }

    public static byte[] makeComplexBatchMessage(byte serviceState, short track, List<String> messageStrs)
    {
        SyncHeader sHeader = new SyncHeader();

        StateExtention stateExt = new StateExtention(serviceState, track);

        // One slot per text plus one for the state, which goes last here, unlike
        // makeComplexMessage where it comes first.
        AbstractExtention[] list = new AbstractExtention[1 + messageStrs.size()];

        int index = 0;
        for (int i = 0; i < messageStrs.size(); i++)
        {
            TextExtention t = new TextExtention(messageStrs.get(i));
            list[index++] = t;
        }

        list[index++] = stateExt;

        sHeader.setExtentions(list);

        // Same counter handling as makeSimpleSync.
        SyncHeader.syncId = XConfiguration.getInstance().syncIndex;

        if (XConfiguration.getInstance().wasZeroSync)
        {
            if (XConfiguration.getInstance().syncIndex == 127)
                XConfiguration.getInstance().syncIndex = 0;
            else
                XConfiguration.getInstance().syncIndex++;

            if (XConfiguration.getInstance().syncIndex == 0)
            {
                XConfiguration.getInstance().wasZeroSync = false;
                XConfiguration.getInstance().lastReceivedSyncIndex = 0;
            }
        }

        XConfiguration.getInstance().lastSentSyncIndex = SyncHeader.syncId;

        // Exactly two texts are logged inline; any other count logs the total at info level and
        // then each text at verbose level.
        if (messageStrs.size() == 2)
            XLogger.getInstance().i("OUT", "SYNC_SND: SyncId:" + SyncHeader.syncId + "; State:" + serviceState + "; Iteration:" + track + "; " + NavigationService.GPS_STATE + "; TEXT: " + messageStrs.get(0) + "; TEXT: " + messageStrs.get(1), true);
        else
        {
            XLogger.getInstance().i("OUT", "SYNC_SND: SyncId:" + SyncHeader.syncId + "; State:" + serviceState + "; Iteration:" + track + "; " + NavigationService.GPS_STATE + "; BATCH: " + messageStrs.size(), true);
            for (int j = 0; j < messageStrs.size(); j++)
            {
                XLogger.getInstance().v("OUT", "SYNC_SND: BATCH: " + messageStrs.get(j), true);
            }
        }

        return sHeader.getBytes();
    }
    public static byte[] makeComplexMessage(byte serviceState, short track, String messageStrEn, String messageStrRu)
    {
        SyncHeader sHeader = new SyncHeader();

        StateExtention stateExt = new StateExtention(serviceState, track);

        // A null or empty second text drops the third extension. messageStrEn is always encoded,
        // so it must not be null, because TextExtention calls getBytes on it.
        if (TextUtils.isEmpty(messageStrRu))
            sHeader.setExtentions(new AbstractExtention[] {stateExt, new TextExtention(messageStrEn)});
        else
            sHeader.setExtentions(new AbstractExtention[] {stateExt, new TextExtention(messageStrEn), new TextExtention(messageStrRu)});

        SyncHeader.syncId = XConfiguration.getInstance().syncIndex;

        if (XConfiguration.getInstance().wasZeroSync)
        {
            if (XConfiguration.getInstance().syncIndex == 127)
                XConfiguration.getInstance().syncIndex = 0;
            else
                XConfiguration.getInstance().syncIndex++;

            if (XConfiguration.getInstance().syncIndex == 0)
            {
                XConfiguration.getInstance().wasZeroSync = false;
                XConfiguration.getInstance().lastReceivedSyncIndex = 0;
            }
        }

        XConfiguration.getInstance().lastSentSyncIndex = SyncHeader.syncId;

        // When both texts are empty, the second branch runs and logs an empty TEXT entry.
        if (!TextUtils.isEmpty(messageStrRu) && !TextUtils.isEmpty(messageStrEn))
            XLogger.getInstance().i("OUT", "SYNC_SND: SyncId:" + SyncHeader.syncId + "; State:" + serviceState + "; Iteration:" + track + "; " + NavigationService.GPS_STATE + "; TEXT: " + messageStrEn + "; TRACK: " + messageStrRu, true);
        else if (TextUtils.isEmpty(messageStrRu))
            XLogger.getInstance().i("OUT", "SYNC_SND: SyncId:" + SyncHeader.syncId + "; State:" + serviceState + "; Iteration:" + track + "; " + NavigationService.GPS_STATE + "; TEXT: " + messageStrEn, true);
        else if (TextUtils.isEmpty(messageStrEn))
            XLogger.getInstance().i("OUT", "SYNC_SND: SyncId:" + SyncHeader.syncId + "; State:" + serviceState + "; Iteration:" + track + "; " + NavigationService.GPS_STATE + "; TEXT: " + messageStrRu, true);

        return sHeader.getBytes();
    }

    private static class StateExtention extends AbstractExtention
    {
        private byte state;
        private short iterations;

        public StateExtention(byte state, short iterations)
        {
            // Type byte 0x01 marks a state extension on the wire.
            this.type = 0x01;
            this.state = getSyncStateByBuisnes(state);
            this.iterations = iterations;
        }

        /**
         * Maps the caller's state code to the wire code, e.g. 9 becomes 0x0F and 2 becomes 0x03.
         * Any unlisted code, such as 1 or 8, becomes -1, written as byte 0xFF.
         */
        private byte getSyncStateByBuisnes(byte state)
        {
            switch (state)
            {
                case 9:
                    return 0x0F;
                case 3:
                    return 0x11;
                case 6:
                    return 0x09;
                case 2:
                    return 0x03;
                case 4:
                    return 0x05;
                case 7:
                    return 0x0D;
                case 5:
                    return 0x07;
                case 10:
                    return 0x0B;
                default:
                    return -1;
            }
        }

        @Override
        public short sizeOf()
        {
            return 1 + 1 + 2; // type + state + iterations
        }

        @Override
        public int getBytes(byte[] dest, int pos)
        {
            dest[pos++] = type;
            dest[pos++] = state;
            // Iterations are written little-endian: track 300 (0x012C) becomes 0x2C then 0x01.
            dest[pos++] = (byte)(iterations & 0x00FF);
            dest[pos++] = (byte)((iterations & 0xFF00) >> 8);

            return pos;
        }
    }

    private static class TextExtention extends AbstractExtention
    {
        private byte[] data;
        private int length;

        /**
         * Text is encoded with the platform default charset, so the stored length counts bytes,
         * not characters.
         */
        private TextExtention(String messageStr)
        {
            this.data = messageStr.getBytes();
        }

        @Override
        public short sizeOf()
        {
            return (short) (1 + 2 + data.length);
        }

        @Override
        public int getBytes(byte[] dest, int pos)
        {
            // The type byte 0x02 is written directly; the inherited type field is never set here
            // and stays 0. Layout is type, a 2-byte little-endian length, then the raw bytes, so
            // "hi" becomes 0x02 0x02 0x00 'h' 'i', five bytes, matching sizeOf.
            dest[pos++] = 0x02;
            dest[pos++] = (byte) ((short)data.length & 0x00FF);
            dest[pos++] = (byte) (((short)data.length & 0xFF00) >> 8);

            System.arraycopy(data, 0, dest, pos, data.length);

            return pos + data.length;
        }
    }

    static class SyncHeader
    {
        /**
         * Marker at the start of every packet, written low byte first as 0xD0 0xFF.
         */
        public static int header = 0xFFD0;
        /**
         * Static, so it is shared by all headers; each make* method overwrites it from
         * XConfiguration before serialising.
         */
        private static byte syncId;
        private byte extCount;
        private AbstractExtention[] extentions;

        public SyncHeader addExtension(AbstractExtention ext)
        {

            return this;
        }

        public SyncHeader setExtentions(AbstractExtention[] ext)
        {
            extentions = ext;
            // A null array gives a count of zero, so getBytes then emits only the 10-byte header.
            if (extentions != null) extCount = (byte) extentions.length;
            else extCount = 0;
            return this;
        }

        private byte[] getBytes()
        {
            // The company UID is narrowed to int and written as four little-endian bytes after the
            // sync id.
            int modificationNumber = (int) CompanyInfo.getCompany().getUID();

            short myLen = getMyLen();
            byte[] headerOut = new byte[myLen];
            int indexBuffer = 0;

            headerOut[indexBuffer++] = (byte)(header & 0xFF);
            headerOut[indexBuffer++] = (byte)((header & 0xFF00) >> 8);

            headerOut[indexBuffer++] = (byte)(myLen & 0xFF);
            headerOut[indexBuffer++] = (byte)((myLen & 0xFF00) >> 8);

            headerOut[indexBuffer++] = syncId;

            // After writing, the static id is bumped for the next packet and skips 0 on wrap: when
            // 127 is written, it becomes 0 and is then incremented to 1.
            if (syncId == (byte) 127) syncId = 0;

            syncId++;

            headerOut[indexBuffer++] = (byte)(modificationNumber & 0xFF);
            headerOut[indexBuffer++] = (byte)((modificationNumber & 0xFF00) >> 8);
            headerOut[indexBuffer++] = (byte)((modificationNumber & 0xFF0000) >> 16);
            headerOut[indexBuffer++] = (byte)((modificationNumber & 0xFF000000) >> 24);

            headerOut[indexBuffer++] = extCount;

            // Each extension writes at the current offset and returns the next one, so offsets
            // chain without separate bookkeeping.
            for (int i = 0; i < extCount; i++)
                indexBuffer = extentions[i].getBytes(headerOut, indexBuffer);

            return headerOut;
        }

        private short getMyLen()
        {
            // The 10 fixed bytes are marker 2, length 2, sync id 1, company UID 4 and extension
            // count 1. A simple sync adds one 4-byte state extension, for 14 bytes in total.
            short result = 10; // header

            for (int i = 0; i < extCount; i++)
                result += extentions[i].sizeOf();

            return result;
        }

        @Override
        public String toString()
        {
            String out = "SYNC:" + header + ";";
            out += syncId + ";";
            out += extCount + ";";

            return out;
        }
    }

    /**
     * sizeOf must equal the number of bytes getBytes writes, because the output array is allocated
     * from the sizeOf total. getBytes returns the position just after its last byte.
     */
    private abstract static class AbstractExtention
    {
        protected byte type;

        public abstract short sizeOf();
        public abstract int getBytes(byte[] dest, int pos);
    }
}

package standins;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Locale;

import lorbetro.xbt.BluetoothCommand;

/**
 * Stand-in for the Hale taximeter behind the Bluetooth box (a device: plain stand-in), the box's
 * port-4 handler. It answers the requests lorbetro/dev/taximeter/commands/*Request write as the
 * *Response classes and TaximeterParser read them: 02 00 (a command answer without error), then
 * ESC, PRA A7, ONR, MNR and DLC as asked, FERC 00 00 and the data. It keeps what a taximeter
 * keeps: the status (0 no shift, 3 free, 4 hired, 5 cash desk), the driver, the tariff the app
 * wrote, the start tariff and the trip's extras, tips and discount, the receipt number and the
 * absolute counters (parameters 1 to 20), and its clock, the phone's time moved by `box time`.
 *
 * The tariff blob (future tariff, MNR 00 02) is this stand-in's own: the CCS stand-in writes the
 * driver's tariffs as text, "name;board;km;minute|..." (CcsServer.tariffBlob), zero-filled to 640
 * bytes; its CRC16 is the taximeter's ACTUAL_CRC. A trip's fare is the start tariff's boarding
 * price, its kilometre price times the distance typed and its minute price times the minutes
 * the taximeter's clock ran, in cents.
 *
 * A person drives it with `box` lines (command()): see HELP.
 */
public class Taximeter implements BlueBox.PortHandler {

    public static final String HELP = "box lines: state | start [tariff] | end <km> | paycheck"
            + " | key <driver key> | tariff <name;board;km;minute|...> | time <minutes> | error <code>";

    private static final int PARAM_DRIVER_KEY = 262;

    private BlueBox box;
    private int status;
    private int driver;
    private String tariffs = "";
    private int startTariff = 1;
    private int receiptNum;
    private int tripNum;
    private long clockOffsetMinutes;
    private int error;
    // the trip: started at, its distance in tenths of a km, what the app wrote
    private LocalDateTime tripStart;
    private LocalDateTime tripEnd;
    private int distance;
    private int extras;
    private int tips;
    private int discount;
    private int fixedPrice = -1;
    private final int[] counters = new int[21];
    {
        counters[1] = 123456; // the total distance, in tenths of a km (the calibrator's parameter 1)
        counters[11] = 10000; // the odometer, in tenths of a km
    }
    private String keyOnReader;

    @Override
    public synchronized byte frameReceived(BlueBox box, BluetoothCommand cmd) {
        this.box = box;
        if (cmd.port != 4 || cmd.data.length < 8) {
            return BlueBox.ACK;
        }
        byte[] f = cmd.data;
        int mnr = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
        int dlcLength = (f[7] & 0x80) != 0 || mnr == 2 ? 4 : 1;
        int at = 7 + dlcLength;
        if (error != 0) { // a failed command: 02 and the result code (TaxCmdAnswer)
            box.send((byte) 4, new byte[] {2, (byte) error});
            error = 0;
            return BlueBox.ACK;
        }
        switch (mnr) {
            case 0x0109: // Kenndaten
                answer(f, kenndaten(), 0);
                break;
            case 0x000D: // parameter; the driver key (262) is "not available" (FERC 00 04) without one
                short pcode = (short) u16(f, at);
                boolean noKey = pcode == PARAM_DRIVER_KEY && keyOnReader == null;
                answer(f, noKey ? new byte[0] : parameter(pcode), noKey ? 4 : 0);
                break;
            case 0x0001: // driver number: opens the shift
                driver = u16(f, at);
                if (status == 0 || status == 7) status = 3;
                answer(f, new byte[0], 0);
                break;
            case 0x0002: // future tariff
                tariffs = new String(f, at, f.length - at, StandardCharsets.UTF_8).replace("\0", "");
                answer(f, new byte[0], 0);
                break;
            case 0x0004: // function: 1 ends the shift, then the status says so
                answer(f, new byte[0], 0);
                if (u16(f, at) == 1) {
                    status = 0;
                    driver = 0;
                    sendStatus(0);
                }
                break;
            case 0x0005: // extras: the top bit is a code, the rest the amount
                extras += u16(f, at) & 0x7FFF;
                answer(f, new byte[0], 0);
                break;
            case 0x0007: // start tariff; FF reverts to the first
                startTariff = f[at] == (byte) 0xFF ? 1 : f[at];
                answer(f, new byte[0], 0);
                break;
            case 0x0008: // tips
                tips = u16(f, at);
                answer(f, new byte[0], 0);
                break;
            case 0x010B: // discount, percent
                discount = u16(f, at);
                answer(f, new byte[0], 0);
                break;
            case 0x0106: // fixed price: the low 20 bits, FFFFF none
                fixedPrice = (((f[at] & 0xFF) << 16) | ((f[at + 1] & 0xFF) << 8) | (f[at + 2] & 0xFF)) & 0xFFFFF;
                if (fixedPrice == 0xFFFFF) fixedPrice = -1;
                answer(f, new byte[0], 0);
                break;
            case 0x0103: // trip info: the running or last trip's record
                answer(f, tripRecord(), 0);
                break;
            default: // exchange rate, Z report: taken
                answer(f, new byte[0], 0);
                break;
        }
        return BlueBox.ACK;
    }

    /** A `box` line, without the word box; returns what to print. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "start":
                if (status != 3) return "taximeter: no shift or not free (status " + status + ")";
                if (w.length > 1) startTariff = Integer.parseInt(w[1]);
                tripStart = now();
                tripEnd = null;
                distance = extras = tips = discount = 0;
                fixedPrice = -1;
                status = 4;
                sendStatus(0);
                return "taximeter: hired, tariff " + startTariff;
            case "end":
                if (status != 4) return "taximeter: no trip";
                distance = (int) Math.round(Double.parseDouble(w[1]) * 10);
                counters[1] += distance;
                counters[11] += distance;
                tripEnd = now();
                tripNum++;
                receiptNum++;
                status = 5;
                sendStatus(0);
                return String.format(Locale.US, "taximeter: cash desk, receipt %d, fare %d cents", receiptNum,
                        fixedPrice >= 0 ? fixedPrice : fare(tripEnd));
            case "paycheck":
                if (status != 5) return "taximeter: not at the cash desk";
                box.send((byte) 4, paycheckFrame());
                sendStatus(1); // receipt printed
                status = 3;
                sendStatus(0);
                return "taximeter: paycheck " + receiptNum + " printed, free";
            case "key":
                keyOnReader = w[1];
                return "taximeter: driver key " + keyOnReader + " on the reader";
            case "tariff": // tariffs loaded at the taximeter, e.g. an old set
                tariffs = w.length > 1 ? w[1] : "";
                return "taximeter: tariffs \"" + tariffs + "\"";
            case "time":
                clockOffsetMinutes = Long.parseLong(w[1]);
                return "taximeter: clock " + now();
            case "error":
                error = Integer.parseInt(w[1]);
                return "taximeter: the next command fails with result " + error;
            case "state":
                return String.format(Locale.US, "taximeter: status %d, driver %d, tariff %d, tariffs \"%s\", clock %s",
                        status, driver, startTariff, tariffs, now());
            default:
                return HELP;
        }
    }

    private LocalDateTime now() {
        return LocalDateTime.now().plusMinutes(clockOffsetMinutes);
    }

    private void sendStatus(int substatus) {
        box.send((byte) 4, new byte[] {1, (byte) status, (byte) substatus});
    }

    /** Answers a request: 02 00, its header with PRA A7, FERC and the data. */
    private void answer(byte[] request, byte[] data, int ferc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0);
        out.write(request[2]);
        out.write(0xA7);
        out.write(request[4]);
        out.write(request[5]);
        out.write(request[6]);
        out.write(data.length + 2);
        out.write(ferc >> 8);
        out.write(ferc);
        out.writeBytes(data);
        box.send((byte) 4, out.toByteArray());
    }

    private byte[] kenndaten() {
        byte[] d = new byte[29];
        d[0] = 1;
        put16(d, 1, crc16(tariffs.getBytes(StandardCharsets.UTF_8)));
        put16(d, 3, 0);
        d[5] = 0x01; d[6] = (byte) 0xE2; d[7] = 0x40; // serial 123456
        d[8] = 1;
        d[9] = (byte) status;
        put16(d, 10, driver);
        put16(d, 12, 1);
        put16(d, 14, 1000);
        d[16] = 1;
        d[17] = 85;
        System.arraycopy("SW085".getBytes(StandardCharsets.US_ASCII), 0, d, 18, 5);
        d[23] = 0x01; d[24] = 0x01; d[25] = 0x24;
        System.arraycopy("LV ".getBytes(StandardCharsets.US_ASCII), 0, d, 26, 3);
        return d;
    }

    private byte[] parameter(short pcode) {
        byte[] d = new byte[6];
        put16(d, 0, pcode);
        int value;
        switch (pcode) {
            case 0x0135: value = ('A' << 8) | 'B'; break; // car number prefix
            case 0x0111: value = 123456; break; // manual s/n
            case 0x0629: value = 2; break; // decimal places
            case PARAM_DRIVER_KEY: value = Integer.parseInt(keyOnReader); break;
            default:
                if (pcode < 1 || pcode > 20) {
                    value = 0;
                    break;
                }
                // counters 1 to 20: a millions byte, then 24 bits
                int c = counters[pcode];
                d[2] = (byte) (c / 1000000);
                c %= 1000000;
                d[3] = (byte) (c >> 16); d[4] = (byte) (c >> 8); d[5] = (byte) c;
                return d;
        }
        d[2] = (byte) (value >> 24); d[3] = (byte) (value >> 16); d[4] = (byte) (value >> 8); d[5] = (byte) value;
        return d;
    }

    /** The fare in cents of the trip up to end, from the start tariff's prices. */
    private int fare(LocalDateTime end) {
        double[] p = tariffPrices(startTariff);
        long minutes = java.time.Duration.between(tripStart, end).toMinutes();
        return (int) Math.round(p[0] * 100 + p[1] * distance * 10 + p[2] * minutes * 100);
    }

    /** board, km and minute prices of tariff n (1-based) of the written blob; none: zeros. */
    private double[] tariffPrices(int n) {
        String[] list = tariffs.isEmpty() ? new String[0] : tariffs.split("\\|");
        if (n < 1 || n > list.length) return new double[3];
        String[] t = list[n - 1].split(";");
        return new double[] {Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])};
    }

    /**
     * The trip record, as PaycheckParser reads it (format 2, 53 bytes): while a trip runs, its
     * running fare with no end (FF) and the last receipt's number; none before the first trip.
     */
    private byte[] tripRecord() {
        if (tripStart == null) {
            return new byte[0];
        }
        byte[] d = new byte[53];
        LocalDateTime end = tripEnd != null ? tripEnd : now();
        int full = fixedPrice >= 0 ? fixedPrice : fare(end);
        int paid = full * (100 - discount) / 100;
        d[0] = 2;
        put16(d, 1, tripNum);
        d[3] = (byte) tripStart.getHour(); d[4] = (byte) tripStart.getMinute();
        d[5] = (byte) startTariff;
        put24(d, 6, paid);
        put16(d, 9, extras);
        put16(d, 11, distance);
        if (tripEnd != null) {
            d[13] = (byte) end.getHour(); d[14] = (byte) end.getMinute();
            d[15] = (byte) end.getDayOfMonth(); d[16] = (byte) end.getMonthValue();
            put16(d, 17, end.getYear());
        } else {
            for (int i = 13; i < 19; i++) d[i] = (byte) 0xFF;
        }
        d[19] = (byte) (fixedPrice >= 0 ? 0x40 : 0);
        d[20] = (byte) (discount != 0 ? 0x04 : 0);
        put16(d, 21, 60);
        put16(d, 23, tips);
        put16(d, 25, 210);
        put16(d, 27, receiptNum);
        put16(d, 29, driver);
        put16(d, 31, 1);
        d[33] = 0x01; d[34] = (byte) 0xE2; d[35] = 0x40;
        d[36] = (byte) status;
        put24(d, 37, full - paid);
        put16(d, 42, (int) Math.round(tariffPrices(startTariff)[0] * 100));
        for (int i = 44; i < 52; i++) d[i] = (byte) 0xFF;
        d[44] = (byte) ('0' + startTariff);
        return d;
    }

    /**
     * A paycheck printed at the taximeter: 00, the shift id the app gave the box (CHNR, 20 ASCII
     * digits), the trip info answer.
     */
    private byte[] paycheckFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.writeBytes(box.shiftId().getBytes(StandardCharsets.US_ASCII));
        byte[] rec = tripRecord();
        out.writeBytes(new byte[] {4, (byte) 0xA7, 0, 1, 3, (byte) (rec.length + 2), 0, 0});
        out.writeBytes(rec);
        return out.toByteArray();
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static void put24(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 16);
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) v;
    }

    /** CRC-16/CCITT of the tariff blob: what Kenndaten's ACTUAL_CRC reports and CCS compares. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}

package lorbetro.dev.ecr.commands;

public class ControlBytes {

    // Special control characters
    public static final byte ERC_STX = 0x02;		// Start text
    public static final byte ERC_ETX = 0x03;		// End text
    public static final byte ERC_ACK = 0x06;		// Command success
    public static final byte ERC_DLE = 0x10;		// DLE
    public static final byte ERC_NAK = 0x15;		// Command error

}

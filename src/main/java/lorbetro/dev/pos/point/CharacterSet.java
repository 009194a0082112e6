/*
 * Byte constants shared by the packet builders. ASCII control codes such as STX 0x02, ETX 0x03,
 * ACK 0x06, NAK 0x15 and FS 0x1C frame packets and separate fields. The PCK_NR values are
 * packet-type codes, sent for instance right after STX in the state request.
 */
package lorbetro.dev.pos.point;

public class CharacterSet {
	public static final byte ERC_CMD_STX = 0x02;
	public static final byte ERC_CMD_ETX = 0x03;
	public static final byte ERC_CMD_EOT = 0x04;
	public static final byte ERC_CMD_ACK = 0x06;
	public static final byte ERC_CMD_NAK = 0x15;
	public static final byte ERC_CMD_FS = 0x1C;
	public static final byte ERC_CMD_RS = 0x1E;
	public static final byte ERC_CMD_GS = 0x1D;
	public static final byte ERC_CMD_HS = 0x1F;
	public static final byte ERC_CMD_DC1 = 0x11;
	public static final byte ERC_CMD_DC2 = 0x12;
	
	public static final byte PCK_NR_OPERATION_RESULT = 0x35;
	public static final byte PCK_NR_DATA_PRINTING_REQUEST = 0x39;
	public static final byte PCK_NR_START_OF_OPERATION = 0x31;
	public static final byte PCK_NR_STATUS_INFO_MESSAGE = 0x32;
	
	public static final byte PCK_NR_GET_STATE_REQUEST = 0x41;
	public static final byte PCK_NR_GET_STATE_RESPONSE = 0x42;
}

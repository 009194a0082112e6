/*
 * Holds only a numeric ErrorCode, with no success check or message lookup of its own.
 */
package belmeria.auth.structure;

import java.io.Serializable;

public class SaveDeviceKeyResponse implements  Serializable {

    public int ErrorCode;

}

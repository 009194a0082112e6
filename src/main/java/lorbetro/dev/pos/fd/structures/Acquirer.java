/*
 * Holds one acquirer's name, one-byte id, merchant, terminal id and a reserved string; toString
 * prints the id as a character and omits reserved.
 */
package lorbetro.dev.pos.fd.structures;

public class Acquirer   {
    public String name;
    public byte id;
    public String merchant;
    public String terminalId;
    public String reserved;

    @Override
    public String toString()
    {
        String str = "NAME: "+name;
        str+="\nMERCHANT: "+merchant;
        str+="\nID: "+(char)id;
        str+="\nTERMINAL ID: "+terminalId;
        return str;
    }




}

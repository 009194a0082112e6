/*
 * Plain holder that pairs a command number with raw data bytes.
 */
package lorbetro.dev.ecr.commands;

public class CommandFrame {

    public byte cmdNum;

    public byte[] data;

}

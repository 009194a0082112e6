/*
 * Callbacks through which the FTP uploader reports messages, numeric states and errors.
 */
package lorbetro.log.uploader.interfaces;

public interface FTPUploaderInterface {
    void notification(String message);
    void notification(int state);
    void error(String message);

}

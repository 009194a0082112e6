/*
 * Callbacks through which the zipper reports a failure as a code or a message.
 */
package lorbetro.log.uploader.interfaces;

public interface ZipperInterface {
    void error(int err);
    void error(String msg);
}

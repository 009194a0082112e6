/*
 * Callback that receives each command payload as the printable string TestPortParser builds.
 */
package lorbetro.dev.test.interfaces;

public interface TestPortInterface {
    public void commandReceived(String command);
}

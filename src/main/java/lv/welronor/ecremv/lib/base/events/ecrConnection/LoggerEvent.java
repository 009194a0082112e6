/*
 * Connection event that pairs a log message with its EcrConnection.LogLevel; the base event's
 * exception field stays null.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class LoggerEvent extends EcrConnectionEvent {

    private EcrConnection.LogLevel logLevel;

    public LoggerEvent(EcrConnection source, EcrConnection.LogLevel logLevel, String message) {
        super(source, message);
        this.logLevel = logLevel;
    }

    public EcrConnection.LogLevel getLogLevel() {
        return logLevel;
    }
}

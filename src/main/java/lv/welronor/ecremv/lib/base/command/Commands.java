/*
 * Maps each command code to its request and result classes, and builds a result object by
 * reflection from a start message and a received message. Both maps are filled once, in static
 * initializers, keyed by the COMMAND code of each request class. Only resultMap is read here:
 * getCommandResult looks up the code carried by the start message, so a result is built only when
 * that code was registered.
 */
package lv.welronor.ecremv.lib.base.command;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import lv.welronor.ecremv.lib.base.command.request.AbstractCommandRequest;
import lv.welronor.ecremv.lib.base.command.request.HostListRequest;
import lv.welronor.ecremv.lib.base.command.request.HostSettlementRequest;
import lv.welronor.ecremv.lib.base.command.request.HostTotalsRequest;
import lv.welronor.ecremv.lib.base.command.request.LanguageSelectRequest;
import lv.welronor.ecremv.lib.base.command.request.ReceiveFileFromPosRequest;
import lv.welronor.ecremv.lib.base.command.result.AbstractCommandResult;
import lv.welronor.ecremv.lib.base.command.result.HostListResult;
import lv.welronor.ecremv.lib.base.command.result.HostSettlementResult;
import lv.welronor.ecremv.lib.base.command.result.HostTotalsResult;
import lv.welronor.ecremv.lib.base.command.result.LanguageSelectResult;
import lv.welronor.ecremv.lib.base.command.result.ReceiveFileFromPosResult;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;

public class Commands {

    /**
     * Keys are two-character command codes; HashMap.put overwrites, so a duplicate code would
     * replace the earlier class.
     */
    private static Map<String, Class<? extends AbstractCommandRequest>> requestMap = new HashMap<String, Class<? extends AbstractCommandRequest>>();

    static {
        requestMap.put(LanguageSelectRequest.COMMAND, LanguageSelectRequest.class);
        requestMap.put(HostListRequest.COMMAND, HostListRequest.class);
        requestMap.put(HostSettlementRequest.COMMAND, HostSettlementRequest.class);
        requestMap.put(HostTotalsRequest.COMMAND, HostTotalsRequest.class);
        requestMap.put(ReceiveFileFromPosRequest.COMMAND, ReceiveFileFromPosRequest.class);
    }

    /**
     * Each key must match the one used in requestMap for the same command, so that one code
     * resolves to a matching request class and result class.
     */
    private static Map<String, Class<? extends AbstractCommandResult>> resultMap = new HashMap<String, Class<? extends AbstractCommandResult>>();

    static {

        resultMap.put(LanguageSelectRequest.COMMAND, LanguageSelectResult.class);
        resultMap.put(HostListRequest.COMMAND, HostListResult.class);
        resultMap.put(HostSettlementRequest.COMMAND, HostSettlementResult.class);
        resultMap.put(HostTotalsRequest.COMMAND, HostTotalsResult.class);
        resultMap.put(ReceiveFileFromPosRequest.COMMAND, ReceiveFileFromPosResult.class);
    }

    /**
     * Returns null when the command code is not registered and when construction fails.
     */
    public static AbstractCommandResult getCommandResult(InitiateCommandMessage message, ReceivedMessage receivedMessage) {
        String command = message.getCommand();

        if (resultMap.containsKey(command)) {

            Class<? extends AbstractCommandResult> resultClass = resultMap.get(command);

            try {
                // The result class must declare a constructor taking exactly
                // (InitiateCommandMessage, ReceivedMessage), or NoSuchMethodException is thrown
                // and swallowed below; exceptions thrown inside that constructor arrive wrapped in
                // InvocationTargetException. For example, a start message with command "28" yields
                // a HostSettlementResult built from both messages.
                return resultClass.getDeclaredConstructor(InitiateCommandMessage.class, ReceivedMessage.class).newInstance(message, receivedMessage);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (InstantiationException e) {

            } catch (IllegalAccessException e) {

            }
        }

        // Reached for an unknown code and after any of the four reflection errors, so the caller
        // cannot tell these cases apart from the return value.
        return null;
    }
}

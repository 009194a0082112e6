/*
 * Turns a host-list answer into Host objects, one per 36-character record, and counts the command
 * as successful when at least one host was found. A result message of another type, or data
 * shorter than one record, leaves the list empty, and isSuccess then reports failure.
 */
package lv.welronor.ecremv.lib.base.command.result;

import java.util.ArrayList;
import java.util.List;

import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.responses.LocalizedString;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SimpleCommandResponse;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostListResult extends AbstractCommandResult {

    private List<Host> hosts;


    public HostListResult(InitiateCommandMessage initiateCommandMessage, ResultCommandMessage resultCommandMessage) {
        super(initiateCommandMessage, resultCommandMessage);
    }

    public HostListResult(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    void parse() {
        // The list is created first, so it is never null once parse returns, even after an early
        // exit.
        hosts = new ArrayList<>();

        ResultCommandMessage resultCommandMessage = getResultCommandMessage();

        if (resultCommandMessage != null) {
            String data = resultCommandMessage.getData();


            // With less than one full record there is nothing to parse; for example, a
            // 20-character answer gives zero hosts.
            if (data.length() < 36) {
                return;
            }

            // Each host record is a fixed 36 character block
            List<String> parts = Utils.splitEqually(data, 36);


            for(String part : parts) {
                // Offsets are 0-10 acquirer name, 10-25 merchant, 25-26 acquirer id and 26-34
                // terminal id; characters 34-36 of each record are not read. A 72-character answer
                // yields two hosts.
                Host host = new Host(part.substring(0, 10), part.substring(10, 25), part.substring(25, 26), part.substring(26, 34));
                hosts.add(host);
            }
        }
    }

    public List<Host> getHosts() {
        return hosts;
    }

    @Override
    public boolean isSuccess() {
        return hosts != null && hosts.size() != 0;
    }

    @Override
    public Response getResponse() {
        // Carries only the success flag, with an empty localized message.
        return new SimpleCommandResponse(isSuccess(), new LocalizedString(""));
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing HostListResult;
     * reserved is never filled from the record and stays null.
     */
    public class Host {
        private String acquirerName;
        private String merchant;
        private String acquirerId;
        private String terminalId;
        private String reserved = null;

        public Host(String acquirerName, String merchant, String acquirerId, String terminalId) {
            this.acquirerName = acquirerName;
            this.merchant = merchant;
            this.acquirerId = acquirerId;
            this.terminalId = terminalId;
        }

        public String getAcquirerName() {
            return acquirerName;
        }

        public String getMerchant() {
            return merchant;
        }

        public String getAcquirerId() {
            return acquirerId;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public String getReserved() {
            return reserved;
        }
    }


}

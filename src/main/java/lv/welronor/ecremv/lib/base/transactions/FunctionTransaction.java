/*
 * Function command transaction, message id FUN, that maps the command's result to a response,
 * waits for the settle timeout on commands 28 and 29, and pauses after command A0.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.command.Commands;
import lv.welronor.ecremv.lib.base.command.result.AbstractCommandResult;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.responses.SimpleCommandResponse;

public class FunctionTransaction extends AbstractCommandTransaction {

    public FunctionTransaction(EcrConnection ecrConnection, AbstractTransaction.EventListener eventListener) {
        super (ecrConnection, eventListener, AbstractMessage.Id.FUN);
    }

    @Override
    protected void updateResponse() {
        // getStartMessage creates the message on first use; when no command result is found, the
        // response is a plain SimpleCommandResponse(true).
        if (getStartMessage()!=null){
            AbstractCommandResult cr = Commands.getCommandResult(getStartMessage(), getResultMessage());
        
            if (cr!=null) {
                this.response = cr.getResponse();
            } else {
                this.response = new SimpleCommandResponse(true);
            }
        }
    }
    @Override
    protected int getResponseTimeout ()
    {
        int responseTimeout;
        String command = getStartMessage().getCommand();
 
        // Commands 28 and 29 use the connection's settle response timeout; every other command
        // uses the default window.
        if (command.equals("28") || command.equals("29")){   
          responseTimeout = this.getEcrConnection().getSettleResponseTimeout();
        } else {
          responseTimeout = super.getResponseTimeout();
        }
          
          this.getEcrConnection().log("USING RESPONSE TIMEOUT: " + responseTimeout);
          return responseTimeout;
    }
    
    @Override
    public void execute() {
        // When run through start, this override and its pause run on the background thread; the
        // in-progress flag is already released before the pause begins.
        super.execute ();

        if (getStartMessage().getCommand().equals("A0")) {
            this.pause(getEcrConnection().getCommandA0Sleep());
        }
    }
}

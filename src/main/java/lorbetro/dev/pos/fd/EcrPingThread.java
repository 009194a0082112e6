/*
 * Background thread that wakes every 50 seconds until stopped and asks FirstDataCommandManager to
 * send a registration request. It skips the send while paused, while HemsConfig reports no ECR
 * connection, or while HemsConfig marks an operation in progress.
 */
package lorbetro.dev.pos.fd;

import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.log.Log;

public class EcrPingThread extends Thread
{
    private boolean isPingOn = false;
    private boolean isAlive = false;

    private final int TIMEOUT = 50000;


    public EcrPingThread()
    {
        super();
        setName("ECR_REG");

        isAlive = true;
        isPingOn = true;
    }


    public void pause()
    {
        isPingOn = false;
    }


    public void unpause()
    {
        isPingOn = true;
    }


    public void stopPing()
    {
        isPingOn = false;
        isAlive = false;
    }


    @Override
    public void run()
    {
        while(isAlive)
        {
            try {
                sleep(TIMEOUT);
            }
            catch(InterruptedException exc) {
                // An interrupt only logs here and falls through to the checks, so the loop ends
                // only after stopPing has cleared isAlive.
                Log.e("ECR_PING", "Error sleeping PING thread", exc);
            }

            if(isPingOn && HemsConfig.hasEcrConnection() && !HemsConfig.OPERATION_IN_PROGRESS) {
                FirstDataCommandManager.registration00();
            }
            else {
                Log.w("ECR_PING", "Not sending REG...");
            }
        }
    }
}

package belmeria.ui.main;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import java.util.Locale;

import dalrotro.xtaxi.R;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.integration.XBT_Interface;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.tariffswitcher.TariffSwitcher;
import lorbetro.ui.generics.XbtBaseActivity;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.ui.driverreg.DriverForcedTermination;
import belmeria.utils.Serializer;
import belmeria.utils.XLogger;

@SuppressWarnings("deprecation")
public class XXXTaxiActivity extends XbtBaseActivity
        implements
        View.OnClickListener,
        XBT_Interface,
        SoftTaximeterInterface,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * The handler that carries results to the UI thread. It is final, yet some callers still test
     * it for null.
     */
    private final Handler taxiUI_handler;

    /**
     * To indicate if the main state activity is running on a real shift.
     */
    private boolean isOnShift;

    /**
     * True until the first receipt sync completes. It lets state 9 with equal receipts finish the
     * order once.
     */
    private boolean firstStatusSync;

    /**
     * When set, the next status-3 event with substate 0 or 0x08 bypasses the receipt check and
     * triggers getReady().
     */
    private boolean checkForTaxStateToGetReady;


    /**
     * Depending on what state has Taximeter switched, respond correspondingly:
     *
     * @param state : taximeter state
     * @param substate taximeter substate
     */
    @Override
    public void taximeterState(byte state, byte substate) {

        XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(),
                "Taximeter state event [%d] - [%d] received", state, substate));

        // State 5 closes the activity started with request code 901 before any other handling of
        // this event.
        if (state == 5)
            finishActivity(901);


        // With the ready flag set, status 3 with substate 0 or 0x08 goes straight to the state
        // sync and skips the receipt check in synchronizeReceipt. The flag is cleared inside
        // syncTaximeterState, so this path is taken once per arming.
        if (state == 3 && (substate == 0 || substate == 0x08) && checkForTaxStateToGetReady) {
            XLogger.getInstance().w("XTAXI", "check-tax-state-for-ready flag detected, switching state without receipt number check", true);
            syncTaximeterState(state, substate);

        } else if ((state == 3 && substate == 0x00
                || state == 4
                || state == 6)
                && CompanyInfo.getCompany().getTaximeterType().equals("TAX85") && isOnShift) {
            XLogger.getInstance().w("XTAXI", "READ TRIP INFO [from taximeterState]", true);
            TaximeterController.readTripInfo();
        }
    }


    /**
     * Client state of an incoming order changes.
     * Should be triggered upon a state change on Taximeter itself.
     *
     * @param newState : new state after the state change occurs and is confirmed by the controller
     * @param newSubState : new state after the state change occurs and is confirmed by the controller
     */
    private void syncTaximeterState(byte newState, byte newSubState) {

        XLogger.getInstance().i("XTAXI", "Taximeter state received: [" + newState + "] - [" + newSubState + "]", true);

        if (newState == 3) {

            // The flag is cleared before getReady() so that a status-3 event arriving during or
            // after getting ready does not bypass the receipt check again.
            if (checkForTaxStateToGetReady) {

                checkForTaxStateToGetReady = false; //Cancel this flag
                XLogger.getInstance().w("XTAXI", "Taximeter state - OK! Getting ready...", true);

                getReady();
            }

            if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {

                //Block tariff reset if we're on shift prolong
                if (!XBTConfig.isProlongingShift) {

                    XLogger.getInstance().d("XTAXI", "Restoring tariff switch");

                    TaximeterController.writeTaxFunction(((short) 16));
                } else
                    XLogger.getInstance().w("XTAXI", "Unable to restore tariff switch during shift prolong");

            }

        } else if (newState == 4) { // ordering tariff is on

            XLogger.getInstance().w("XTAXI", "Tariff on. Switching to [Client In]", true);

            taximeterOn();

            /*
            * Before start switching States, have to be certain about the current state.
            * */
            if (XConfiguration.getInstance().getState().getCurrentState() == 3)
                XConfiguration.getInstance().getState().incrementIteration();

            // UI command 3 is issued only from state 4, before command 6, so the state is stepped
            // through in order rather than jumped.
            if (XConfiguration.getInstance().getState().getCurrentState() == 4)
                TaxiManagerService.handleUICmd(3);

            TaxiManagerService.handleUICmd(6);

            if (CompanyInfo.getCompany().hasPermissionTariffSwitcher())
                TariffSwitcher.setActiveTrip(true);

            // Ride-share passengers are queued for verification on the UI handler with message 48.
            // The null check guards against the handler not being set yet.
            if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                RideSharingManager.setActiveTrip(true);
                XLogger.getInstance().d("XTAXI", "Requesting RS-passengers for verification!");
                if (taxiUI_handler != null) {
                    taxiUI_handler.obtainMessage(48).sendToTarget();
                }
            }

                /*
                 * Automatically launch Waze application.
                 */
            openWazeForOrderDestination();


            // Parameter 0x0B is read after every switch to state 4, once the UI and trip flags are
            // updated.
            TaximeterController.readTaximeterParameter(((short) 0x0B));


        } else if (newState == 5) {

            // Only substate 0 of state 5 delivers the client. Other substates of state 5 are
            // ignored here.
            if (newSubState == 0x00) {

                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher())
                    TariffSwitcher.setActiveTrip(false);

                XLogger.getInstance().w("XTAXI", "Kasse. Switching to [Client Delivered]", true);

                // Same guard as in the state-4 branch: the iteration advances only from state 3,
                // before UI command 7 changes the state.
                if (XConfiguration.getInstance().getState().getCurrentState() == 3)
                    XConfiguration.getInstance().getState().incrementIteration();

                TaxiManagerService.handleUICmd(7);

                /*
                 * Shut down WAZE if LAUNCHED
                 */
                shutDownWaze();

            }
        }
    }


    @Override
    public void wrongTime() {

        XLogger.getInstance().e("XTAXI", "Wrong time! [XBT]", true);

        /*
         * Stop communications with the server.
         * */
        sendBroadcast(new Intent("ACTION_STOP_COMMS"));


        // Any existing activity with request code 51 is finished first, so only one termination
        // screen is open. The new one reuses code 51.
        finishActivity(51);

        {
            /*
             *
             * Alert
             */
            Bundle bundle = new Bundle();
            bundle.putString("$reason", getString(R.string.txt_wrong_time));
            Intent alert = new Intent(XXXTaxiActivity.this, DriverForcedTermination.class);
            alert.putExtras(bundle);
            startActivityForResult(alert, 51);
        }
    }


    @Override
    public void driverFinanceInfo(DriverFinanceInfoResponse info) {

        // Finance info is dropped silently when the handler is null. The balance and history
        // callbacks below post without this check.
        if (taxiUI_handler != null)
            taxiUI_handler.obtainMessage(14, info).sendToTarget();
    }


    @Override
    public void driverBalanceInfo(GetShiftBalanceInfoResponse info) {

        // Posts without a null check, so the handler must exist before balance info arrives.
        taxiUI_handler.obtainMessage(15, info).sendToTarget();

    }

    @Override
    public void driverShiftTransactionHistory(final GetShiftTransactionHistoryResponse hist) {

        taxiUI_handler.obtainMessage(16, hist).sendToTarget();
    }


    /**
     * on the launch of SoftTaximeter
     */
    @Override
    public void checkDistanceOnSTaxLaunch() {

        // The soft taximeter trip starts only when the order distance check passes. Otherwise the
        // launch does nothing.
        if (checkOrderDistance())
            SoftTaximeter.startTrip();
    }


    /**
     * Execute receipt number check (may it exist) comparing
     * it to the new one that has been read with a taximeter read instruction.
     *
     * @param inf : taximeter instruction response goes as an argument
     */
    @Override
    public void synchronizeReceipt(ReadTripInfoResponse inf) {

        XLogger.getInstance().i("XTAXI", "SYNCHRO RECEIPT received");

        /* prevent crash in case we would have got a null object */
        if (inf == null || !inf.hasPaycheck()) {

            XLogger.getInstance().e("XTAXI", "NULL receipt received");

            ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = -1;
            // Persisting -1 keeps the "no receipt" state across restarts.
            Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

            firstStatusSync = false;
            return; //Exit immediately
        }


        final byte taximeterStatus = inf.getTaximeterStatus();
        final byte taximeterSubstatus = inf.getTaximeterSubstatus();
        /* read receipt number that was just calculated by taximeter */
        final int receipt_calculated = inf.getReceiptNum();


        XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(),
                "Taximeter status = %d, substatus = %d", taximeterStatus, taximeterSubstatus));
        XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(),
                "Taximeter receipt = %d", inf.getReceiptNum()));

        /* read receipt number of the previous trip that has been saved */
        int receiptNoOfPrevTrip = ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber;
        // -1 is the only sentinel for "no receipt saved". A taximeter receipt of -1 would be
        // indistinguishable from it.
        boolean hasSavedReceiptNumber = receiptNoOfPrevTrip != -1;

        if (hasSavedReceiptNumber)
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "Saved receipt = %d", receiptNoOfPrevTrip));
        else
            XLogger.getInstance().w("XTAXI", "No saved receipt info");


        /*
         *
         *  Taximeter is in order state. Compare receipts depending on the current XTAXI state.
         *
         * */
        if (taximeterStatus == 3) {

            byte xTaxiState = XConfiguration.getInstance().getState().getCurrentState(); //read XTAXI state
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "XTAXI current state = %d", xTaxiState)); //log

            switch (xTaxiState)  {

                case 2 :
                case 3 :

                    XLogger.getInstance().w("XTAXI", "Switching state");

                    // In state 2 or 3 the receipt is not compared. The state is synced directly
                    // and the receipt is then saved below.
                    syncTaximeterState(taximeterStatus, taximeterSubstatus);
                    break;

                case 4 :
                case 5 :
                case 6 :
                case 10 :

                    // Only reached when XTAXI is in state 4, 5, 6 or 10 while the taximeter
                    // reports status 3. A saved receipt exactly one below the taximeter's means
                    // the trip closed on the device, so the order is finished and the new number
                    // is saved here as well as after the switch. For example, saved 41 and read 42
                    // finishes the order.
                    if (hasSavedReceiptNumber && receipt_calculated == receiptNoOfPrevTrip + 1) { //if calculated receipt number is greater by 1 than the saved one, that means trip is ended

                        XLogger.getInstance().w("XTAXI", "Receipt +1 detected! Finishing order");

                        TaxiManagerService.handleUICmd(2);

                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();


                        /* save the last receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }
                    /*
                    * In case calculated receipt number is greater than the previously saved one by MORE THAN 1 unit,
                    * that means trip is ended.
                    * */
                    else if (hasSavedReceiptNumber
                            && receipt_calculated > receiptNoOfPrevTrip + 1) {

                        XLogger.getInstance().w("XTAXI", "Receipt++ detected! Finishing order");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                    }
                    /*
                    * Calculated receipt number is the same as the previous one: simple status switch.
                    * */
                    else if (hasSavedReceiptNumber && receipt_calculated == receiptNoOfPrevTrip) {

                        XLogger.getInstance().w("XTAXI","Equal receipts! Trip not yet started. Simple status switch.");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                    }

                    break;

                case 7 :
                case 9 :

                    // With no saved receipt (-1) in state 7 or 9 the order is finished at once,
                    // since there is no number to compare against.
                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info! Finishing order");
                        TaxiManagerService.handleUICmd(2);

                    } else if (receipt_calculated >= receiptNoOfPrevTrip + 1) {

                        XLogger.getInstance().w("XTAXI","Receipt+1 or ++ Finishing order");
                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                    } else if (receipt_calculated == receiptNoOfPrevTrip) { //if calculated receipt number is the same as the previous one

                        XLogger.getInstance().w("XTAXI","Same trip. Equal receipts!");

                        // Equal receipts finish the order unconditionally in state 7, but in state
                        // 9 only on the first sync after start. Later syncs in state 9 with equal
                        // receipts leave the order alone.
                        if (xTaxiState == 7) {

                            XLogger.getInstance().w("XTAXI","Something happened, finish order");
                            TaxiManagerService.handleUICmd(2);
                            /* prevent automated services cycling by reverting all flags auto banners */
                            revertAutoCards();

                        } else if (xTaxiState == 9) {

                            /* On the first taximeter synchro, finish the order */
                            if (firstStatusSync) {

                                XLogger.getInstance().w("XTAXI","First sync, finish order");

                                TaxiManagerService.handleUICmd(2);
                                /* prevent automated services cycling by reverting all flags auto banners */
                                revertAutoCards();

                                // Clearing the flag here keeps a later equal-receipt sync in state
                                // 9 from finishing the order a second time. The flag is cleared
                                // again at the end of the method on every path except the
                                // null-receipt path, which clears it itself.
                                firstStatusSync = false; //cancel the flag
                            }


                        }
                    }

                    break;

            }

            /* save the new calculated receipt number */
            ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
            Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");


        }
        /*
         *
         *  Taximeter is ON and client is entered. Check depending on what is the current XTAXI state
         *
         * */
        else if (taximeterStatus == 4) {


            //Read current XTAXI state
            byte xTaxiState = XConfiguration.getInstance().getState().getCurrentState();

            //log that
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "XTAXI current state = %d", xTaxiState));


            switch (xTaxiState) {

                case 2 :
                case 3 :


                    // For taximeter status 4 every branch saves the read receipt itself, because
                    // this block has no common save at the end. Receipts below the saved one fall
                    // through without any action or save.
                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, make simple status switch");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Next++ receipt detected, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip) {

                        XLogger.getInstance().w("XTAXI","Same trip, switch state");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 4 :
                case 5 :
                case 6 :
                case 10 :

                    // From states 4, 5, 6 or 10, a receipt exactly one ahead is treated as the
                    // next trip and only the state is synced. A larger jump also finishes the
                    // current order first.
                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, switching states");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        // The order is finished and auto cards reverted before the state sync, so
                        // the sync acts on a closed order.
                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 7 :
                case 9 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip) { // means that the receipt number still points on the finishing trip

                        XLogger.getInstance().w("XTAXI","Same trip, do nothing");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected! Finishing order, switching state");

                        // Unlike states 4, 5, 6 and 10, a receipt one ahead from state 7 or 9
                        // finishes the order before switching.
                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();


                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

            }

        }
        /*
        *
        *
        *   Switch from Ordering state to Finished state. Check and act depending on what is the current state of XTAXI
        *
        * */
        else if (taximeterStatus == 5) {

            //Read current XTAXI state
            byte xTaxiState = XConfiguration.getInstance().getState().getCurrentState();

            //log that
            XLogger.getInstance().i("XTAXI", String.format(Locale.getDefault(), "XTAXI current state = %d", xTaxiState));

            switch (xTaxiState) {

                case 2 :
                case 3 :

                    // For status 5 in state 2 or 3, any receipt at or beyond the next number is
                    // only synced. An equal or lower receipt does nothing.
                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, make simple status switch");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected, make simple status switch");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 4 :
                case 5 :
                case 6 :
                case 10 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected, switching states");

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

                case 7 :
                case 9 :

                    if (!hasSavedReceiptNumber) {

                        XLogger.getInstance().w("XTAXI","No receipt info, make simple status switch");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);
                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated == receiptNoOfPrevTrip) { // means that the receipt number still points on the finishing trip

                        XLogger.getInstance().w("XTAXI","Same trip, switch state");
                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                    } else if (receipt_calculated == receiptNoOfPrevTrip + 1) { // if taximeter's receipt is +1 than the previous saved the it's next trip

                        XLogger.getInstance().w("XTAXI","Next receipt detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    } else if (receipt_calculated > receiptNoOfPrevTrip + 1) { //if taximeter's receipt is greater by more than +1 than the previous saved, means it's next trip

                        XLogger.getInstance().w("XTAXI","Receipt++ detected! Finishing order, switching state");

                        TaxiManagerService.handleUICmd(2);
                        /* prevent automated services cycling by reverting all flags auto banners */
                        revertAutoCards();

                        syncTaximeterState(taximeterStatus, taximeterSubstatus);

                        /* save the new calculated receipt number */
                        ((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber = receipt_calculated;
                        Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).receiptNumber, "tripinfo.xmain");

                    }

                    break;

            }

        }


        // Any status other than 3, 4 or 5 skips all branches and only clears this flag.
        firstStatusSync = false; //cancel the flag

    }




}

package belmeria.ui.main;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;
import java.util.Locale;

import dalrotro.xtaxi.R;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.softtaximeter.ui.SoftTaxManualPriceCorrection;
import lorbetro.dev.softtaximeter.ui.SoftTaximeterLayout;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.integration.XBT_Interface;
import lorbetro.network.TcpCommandHandler;
import lorbetro.ui.CardUnifiedRequestActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt.XbtService;
import belmeria.map.XMap;
import belmeria.media.AudioPlayer;
import belmeria.megachat.MegaChatLayout;
import belmeria.mtis.MtisPaymentActivity;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.telephony.TodoCallback;
import belmeria.ui.ChatLayout;
import belmeria.ui.FreeOrderListActivity;
import belmeria.ui.shift.ShiftDetailsTabLayout;
import belmeria.utils.FinanceType;
import belmeria.utils.OrderDataCheck;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.Utils;
import belmeria.utils.XLogger;
import belmeria.waze.WazeIntegrator;

public class XXXTaxiActivity extends XbtBaseActivity
        implements View.OnClickListener, XBT_Interface, SoftTaximeterInterface, NavigationView.OnNavigationItemSelectedListener{

    /* Buttons */
    private Button btnGetReady;
    private Button btnMin1, btnMin2, btnMin3, btnMin4;

    /* Panels */
    private LinearLayout layoutArrivalTime;

    private HorizontalScrollView scrollTabs;
    private LinearLayout tabStatus;
    private TextView tabSelectorStatus, tabSelectorSoftTax, tabSelectorMap, tabSelectorChat, tabSelectorRso, tabSelectorShift;
    private TextView tabSelectorFpo;
    private TextView tabCurrentSelected, txtChosenTime, txtDecision;

    private XMap xmapView;
    private ChatLayout tabChat;
    private MegaChatLayout tabMegaChat;
    private RideSharingOrderLayout tabRso;
    private ShiftDetailsTabLayout tabShift;
    private SoftTaximeterLayout tabSoftTax;

    /* DATA */
    private OrderDataCheck orderDataCheck;
    private WazeIntegrator wazeIntegrator;


    /* Timers */
    private CountDownTimer arrivalSelectionCountdownTimer, arrivalCountdownTimer;

    /**
     * Shows exactly one right-panel layout and marks its tab as the current, disabled, bold one.
     * The previous tab is re-enabled first. Any unknown id falls back to the status panel.
     */
    private void rightPanelSetActive(int layoutId) {
        /**
         * Layout changing method
         * @param layoutId Resource Id of the overal panel
         */
        if(tabCurrentSelected != null)
        {
            tabCurrentSelected.setEnabled(true);
            tabCurrentSelected.setTypeface(null, Typeface.NORMAL);
        }

        switch(layoutId) {
            case R.id.layout_status:
                tabCurrentSelected = tabSelectorStatus;
                tabStatus.setVisibility(View.VISIBLE);

                // The map is paused whenever its panel is hidden and resumed only on the map tab.
                // Null checks allow a screen without a map view.
                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;

            case R.id.layout_stax:
                tabCurrentSelected = tabSelectorSoftTax;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.VISIBLE);
                tabRso.setVisibility(View.GONE);

                break;

            case R.id.layout_chat:
                tabCurrentSelected = tabSelectorChat;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);

                // Chat type 1 uses the plain chat layout and 2 the mega chat. Any other value
                // shows no chat panel, and neither chat view is hidden here.
                switch(CompanyInfo.getCompany().getChatType()) {
                    case 1:
                        tabChat.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        tabMegaChat.setVisibility(View.VISIBLE);
                        break;
                }

                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);

                break;

            case R.id.layout_map:
                tabCurrentSelected = tabSelectorMap;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null) {
                    xmapView.resume();
                }

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;

            case R.id.layout_rso:
                tabCurrentSelected = tabSelectorRso;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.VISIBLE);

                break;

            case R.id.layout_shift:
                tabCurrentSelected = tabSelectorShift;
                tabStatus.setVisibility(View.GONE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.VISIBLE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;

            default:
                tabCurrentSelected = tabSelectorStatus;
                tabStatus.setVisibility(View.VISIBLE);

                if(xmapView != null)
                    xmapView.pause();

                tabShift.setVisibility(View.GONE);
                tabChat.setVisibility(View.GONE);
                tabMegaChat.setVisibility(View.GONE);
                tabSoftTax.setVisibility(View.GONE);
                tabRso.setVisibility(View.GONE);
                break;
        }

        // The selected tab is always set by the switch, so this check only guards tab fields that
        // were never bound.
        if(tabCurrentSelected != null)
        {
            tabCurrentSelected.setEnabled(false);
            tabCurrentSelected.setTypeface(null, Typeface.BOLD);
        }
    }

    private void requestArrivalTime()
    {
        resetLayouts();
        if(layoutArrivalTime != null) layoutArrivalTime.setVisibility(View.VISIBLE);
        // The driver has 30000 ms to pick an arrival time, with the remaining time shown once per
        // second. A new timer is created on every call, and the reference to a previous one is
        // overwritten without cancelling it.
        arrivalSelectionCountdownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txtDecision.setText(Utils.formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                cancel();
                // Auto-reject fires only if the state is still 4 when the 30 s window ends; if the
                // driver already answered, the state has moved on and nothing is sent.
                if (XConfiguration.getInstance().getState().getCurrentState() == 4) {
                    XLogger.getInstance().d("UI","ORDER REJECTED AUTOMATICALLY - REQUEST ARRIVAL TIMEOUT", true);
                    TaxiManagerService.handleUICmd(4);

                    // Clearing destinations and the route mirrors a manual reject, so no stale
                    // navigation stays on the map.
                    if (xmapView != null) {
                        xmapView.destinationDisable();
                        xmapView.finalDestinationDisable();
                        xmapView.clearRoute();
                    }

                    // The order alert sound is stopped on auto-reject just as on manual reject or
                    // acceptance.
                    AudioPlayer.getInstance(XXXTaxiActivity.this).stop();
                }
            }
        }.start();
    }

    /* BUTTON METHODS */
    private void getReady(){
        // District enqueueing is offered only when no FPO wait is pending; a pending FPO wait
        // always takes precedence and sends command 10 instead.
        if(CompanyInfo.getCompany().hasPermissionEnqueueAtDistrict() && !TaxiManagerService.FPO_WAITING_FLAG){
            XLogger.getInstance().d("UI","READY - CHOOSE DISTRICT PRESSED", true);
            TaxiManagerService.handleUICmd(40);
        }
        else if(TaxiManagerService.FPO_WAITING_FLAG){
            XLogger.getInstance().d("UI","READY [FOR FPO] PRESSED", true);
            TaxiManagerService.handleUICmd(10);
        }
        else{
            XLogger.getInstance().d("UI","READY PRESSED", true);
            TaxiManagerService.handleUICmd(1);
        }
    }

    private boolean checkForTaxStateToGetReady;

    /**
     * @param fromRequest when false, the ready button is disabled first
     */
    private void handleGetReadyPressed(boolean fromRequest){
        // Flow depends on bluebox permission, device state and meter type; see the branches below.
        Log.d("XTAXI","handleGetReadyPressed()");
        // When called from a request, the button is left as is; a user press disables it at once
        // so a second tap cannot send the ready command again.
        if(!fromRequest) disableButton(btnGetReady);

        // With bluebox permission, getting ready needs the device service in state 4. For a TAX85
        // meter the ready step is deferred: the flag marks that the meter data read is for getting
        // ready.
        if(CompanyInfo.getCompany().hasPermissionBluebox()) {
            if (XbtService.getState() == 4) {
                if(CompanyInfo.getCompany().getTaximeterType().equals("TAX85")){
                    checkForTaxStateToGetReady = true;
                    TaximeterController.readTaximeterData();
                }else{
                    Log.d("UI","Getting ready with S-TAX && BB...");
                    getReady();
                }
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.msg_text_bt_not_connected),
                        Toast.LENGTH_SHORT).show();
            }
        }  else {
            Log.d("UI","Getting ready without BB...");
            getReady();
        }
    }

    /* CLICK LISTENER */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ready:
                XLogger.getInstance().d("UI","GET READY PRESSED", true);
                handleGetReadyPressed(false);
                break;

            case R.id.button_not_ready:
                XLogger.getInstance().d("UI","NOT READY PRESSED", true);
                resetLayouts();
                TaxiManagerService.handleUICmd(2);
                break;

            case R.id.button_getqueues:
            case R.id.button_getqueues_2:
                XLogger.getInstance().d("UI","GET QUEUES PRESSED", true);
                TaxiManagerService.getQueues();
                break;

            case R.id.button_call_client:
            case R.id.button_call_client2:
                XLogger.getInstance().d("UI","CALL CLIENT PRESSED", true);
                handleRequestCall(TodoCallback.CallbackTarget.Client);
                break;

            case R.id.button_call_operator:
            case R.id.button_call_operator2:
                XLogger.getInstance().d("UI","CALL OPERATOR PRESSED", true);
                handleRequestCall(TodoCallback.CallbackTarget.Operator);
                break;

            case R.id.button_wait_client:
                // Waiting for the client, and starting a trip below, are refused unless the order
                // distance check passes; a failure returns without changing layouts or state.
                if(!checkOrderDistance()) return;

                resetLayouts();
                XLogger.getInstance().d("UI","WAIT CLIENT PRESSED", true);
                TaxiManagerService.handleUICmd(5);
                this.stopArrivalCountDown();
                break;

            case R.id.button_reject_order:
                XLogger.getInstance().d("UI","REJECT ORDER PRESSED", true);
                AudioPlayer.getInstance(getApplicationContext()).stop();
                TaxiManagerService.handleUICmd(4);

                if (xmapView != null){
                    xmapView.destinationDisable();
                    xmapView.finalDestinationDisable();
                    xmapView.clearRoute();
                }
                ((StateTaxi)XConfiguration.getInstance().getState()).clearStrings();
                Serializer.save(((StateTaxi)XConfiguration.getInstance().getState()).sOrder, "ord.xmain");

                // Trip settings are cleared and saved only if they exist; both files are written
                // so the rejection is kept over a restart.
                if (XBTConfig.tripRuntimeSettings != null)
                {
                    XBTConfig.tripRuntimeSettings.clear();
                    Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
                }
                break;

            case R.id.btn_min_1:
                // Each minute button carries its minute count as an Integer tag. A null or
                // non-Integer tag fails here on unboxing or cast.
                clickAcceptOrderButton((Integer)btnMin1.getTag());
                break;

            case R.id.btn_min_2:
                clickAcceptOrderButton((Integer)btnMin2.getTag());
                break;

            case R.id.btn_min_3:
                clickAcceptOrderButton((Integer)btnMin3.getTag());
                break;

            case R.id.btn_min_4:
                clickAcceptOrderButton((Integer)btnMin4.getTag());
                break;

            case R.id.btn_start_trip1:
            case R.id.btn_start_trip2:
            case R.id.btn_start_trip3:
                XLogger.getInstance().d("UI","STAX START TRIP");
                if (!checkOrderDistance()) return;

                SoftTaximeter.startTrip();
                break;

            case R.id.btn_end_trip:
                XLogger.getInstance().d("UI","STAX END TRIP");
                SoftTaximeter.switchToCheckout();
                break;

            case R.id.btn_checkout:
                XLogger.getInstance().d("UI","STAX CHECKOUT");
                // Direct checkout is used only without receipt-number correction, and when the
                // epsilon is 0 or the fare is fixed. Every other case goes through manual price
                // correction, which gets the fare, receipt number and correction permission.
                if(!CompanyInfo.getCompany().hasPermissionStaxNumCorrection() && (CompanyInfo.getCompany().getStaxEpsilon() == 0 || SoftTaximeter.isFixedPriceFare())){
                    // Ride-sharing fares never open either checkout screen; the ride-sharing tab
                    // is shown instead.
                    if(!SoftTaximeter.isRsoFare()){
                        Intent intent = new Intent(this, CheckoutActivity.class);
                        // The checkout activity is started as a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else{
                        XLogger.getInstance().w("XTAXI", "Not launching CHECKOUT due to RS-order");
                        rightPanelSetActive(R.id.layout_rso);
                    }
                }else{
                    if(!SoftTaximeter.isRsoFare()){
                        Intent intent = new Intent(this, SoftTaxManualPriceCorrection.class);
                        Bundle extras = new Bundle();
                        extras.putDouble("$price", SoftTaximeter.getFare());
                        extras.putInt("$number", SoftTaximeter.getReceiptNumber());
                        extras.putBoolean("$correctnum", CompanyInfo.getCompany().hasPermissionStaxNumCorrection());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }else{
                        XLogger.getInstance().w("XTAXI", "Not launching MANUAL PRICE CORRECTION due to RS-order");
                        rightPanelSetActive(R.id.layout_rso);
                    }
                }
                break;

            case R.id.btn_mtis_payment:
                XLogger.getInstance().d("UI","MTIS PAYMENT PRESSED", true);
                // The order id is added only when an order exists; otherwise the activity starts
                // with empty extras.
                Intent intent = new Intent(this, MtisPaymentActivity.class);
                Bundle extras = new Bundle();
                SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                if(sOrder != null)
                    extras.putLong("$ORDERID",sOrder.orderId);

                intent.putExtras(extras);
                startActivity(intent);
                break;

            case R.id.btn_card_unified_process_1:
            case R.id.btn_card_unified_process_2:
            case R.id.btn_card_unified_process_3:
            case R.id.btn_card_unified_process_4:
            case R.id.btn_card_unified_process_5:
                XLogger.getInstance().d("UI","CARD UNIFIED PROCESS PRESSED");
                Intent cardUnified = new Intent(this, CardUnifiedRequestActivity.class);
                Bundle bundle = new Bundle();
                bundle.putByte("$crt", CompanyInfo.getCompany().getCardUnifiedProcessType());
                bundle.putBoolean("$validation", CompanyInfo.getCompany().hasPermissionCardUnifiedValidation());
                SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                // 0 is sent as the order id when there is no current order. The MTIS case above
                // leaves the id out of the extras instead.
                bundle.putLong("$orderid", order != null ? order.orderId : 0L);
                cardUnified.putExtras(bundle);
                startActivity(cardUnified);
                break;

            case R.id.tab_stax:
                XLogger.getInstance().d("UI","TAB STAX PRESSED", true);
                // The strip is scrolled so the tapped tab's left edge is at the start of the
                // visible area.
                int softtaxleft = tabSelectorSoftTax.getLeft();
                scrollTabs.scrollTo(softtaxleft, 0);
                rightPanelSetActive(R.id.layout_stax);

                break;

            case R.id.tab_map:
                XLogger.getInstance().d("UI","TAB MAP PRESSED", true);
                int mapLeft = tabSelectorMap.getLeft();
                scrollTabs.scrollTo(mapLeft, 0);

                rightPanelSetActive(R.id.layout_map);
                break;

            case R.id.tab_status:
                XLogger.getInstance().d("UI","TAB STATUS PRESSED", true);
                int statusLeft = tabSelectorStatus.getLeft();
                scrollTabs.scrollTo(statusLeft, 0);
                rightPanelSetActive(R.id.layout_status);
                break;

            case R.id.tab_chat:
                XLogger.getInstance().d("UI","TAB CHAT PRESSED", true);
                int chatLeft = tabSelectorChat.getLeft();
                scrollTabs.scrollTo(chatLeft, 0);

                rightPanelSetActive(R.id.layout_chat);
                break;

            case R.id.tab_rso:
                XLogger.getInstance().d("UI","TAB RSO PRESSED", true);
                int rsoLeft = tabSelectorRso.getLeft();
                scrollTabs.scrollTo(rsoLeft, 0);
                rightPanelSetActive(R.id.layout_rso);
                break;

            case R.id.tab_shift:
                XLogger.getInstance().d("UI","TAB SHIFT PRESSED", true);
                int shiftLeft = tabSelectorShift.getLeft();
                scrollTabs.scrollTo(shiftLeft, 0);
                // The standard finance type asks for finance info; every other type asks for
                // balance info. The request is sent before the shift tab is shown.
                if(CompanyInfo.getCompany().getFinanceType() == FinanceType.STANDARD)
                    TcpCommandHandler.makeDRIVER_FINANCE_INFO();
                else
                    TcpCommandHandler.MAKE_DRIVER_BALANCE_INFO();
                rightPanelSetActive(R.id.layout_shift);
                break;

            case R.id.tab_fpo:
                XLogger.getInstance().d("UI_MENU","FREE PROCESSING PRESSED", true);
                int fpoLeft = tabSelectorFpo.getLeft();
                scrollTabs.scrollTo(fpoLeft, 0);
                // The FPO tab scrolls the tab strip but opens a separate activity rather than
                // switching the right panel.
                startActivity(new Intent(this, FreeOrderListActivity.class));
                break;

                default: break;
        }
    }

    /**
     * Called by name from the layout's click attribute. Does nothing if no Waze integrator is set.
     */
    public void click_wazeDest(View view) {
        XLogger.getInstance().d("UI","OPEN WAZE DEST PRESSED");
        if(this.wazeIntegrator != null)
            this.wazeIntegrator.launchWaze();
    }

    private void clickAcceptOrderButton(int minutes) {

        // The 30 s selection timer must be stopped before accepting; otherwise its onFinish could
        // still run while the state is 4 and send command 4 after command 3.
        if (this.arrivalSelectionCountdownTimer != null)
        {
            this.arrivalSelectionCountdownTimer.cancel();
            this.arrivalSelectionCountdownTimer = null;
        }
        resetLayouts();

        XLogger.getInstance().d("UI", String.format(Locale.getDefault(),"%d MIN PRESSED", minutes), true);
        AudioPlayer.getInstance(this).stop(); /* Stop sound playback */
        ((StateTaxi)XConfiguration.getInstance().getState()).arriveTime = minutes;
        TaxiManagerService.handleUICmd(3);
        startArrivalCountDown(minutes);
    }

    private void startArrivalCountDown(int min)
{
    // Whole minutes converted to milliseconds in int arithmetic before widening to long; 5 minutes
    // gives 5 * 60 * 1000 = 300000 ms. Values up to about 35791 minutes fit before int overflow.
    long millis = min * 60 * 1000;
    txtChosenTime.setText(String.format("(%s)", Utils.formatTime(millis)));

    // The countdown view is looked up on each call and made visible here; it is assumed to be in
    // the current layout.
    final TextView textCountDown = (TextView) findViewById(R.id.txt_arrival_countdown);
    textCountDown.setVisibility(View.VISIBLE);
    // Counts down the promised arrival time once per second and shows zero when it ends. Nothing
    // else happens on expiry.
    arrivalCountdownTimer = new CountDownTimer(millis, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            textCountDown.setText(Utils.formatTime(millisUntilFinished));
        }

        @Override
        public void onFinish() {
            textCountDown.setText(Utils.formatTime(0));
            cancel();
        }
    }.start();

    // A fresh data check is created for each accepted order, before the card-process and
    // order-info requests.
    orderDataCheck = new OrderDataCheck();
    this.requestAutoCardProcess();
    this.requestAddOrderInfo();
}

}

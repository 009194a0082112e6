package belmeria.ui.main;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import dalrotro.xtaxi.R;
import lorbetro.calibrator.Calibrator;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.ui.FirstDataBatchActivity;
import lorbetro.dev.pos.fdd200.ui.D200SettlementActivity;
import lorbetro.dev.pos.inpas.ui.InpasBatchActivity;
import lorbetro.dev.pos.point.BatchFileManager;
import lorbetro.dev.pos.point.ui.BatchCopyActivity;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
import lorbetro.dev.pos.point.ui.ManualVoidActivity;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.integration.XBT_Interface;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.media.XbtAudioManager;
import lorbetro.network.CcsSender;
import lorbetro.ui.CardUnifiedRequestActivity;
import lorbetro.ui.LoyaltyInformationActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import belmeria.map.XMap;
import belmeria.media.AudioPlayer;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.telephony.TodoCallback;
import belmeria.ui.AdjustCoordsActivity;
import belmeria.ui.ConfigurationChangeConfirmationActivity;
import belmeria.ui.Info;
import belmeria.ui.ShutdownConfirmationActivity;
import belmeria.ui.TerminalWaitActivity;
import belmeria.utils.FPOrdersContainer;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;
import belmeria.utils.XTrackManager;

/**
 * Main driver screen: hosts the map and order-state layouts, the side-drawer menu and the
 * callbacks for the XBT integration and the soft taximeter. It also owns app-wide teardown:
 * emergencyShutDown runs from onDestroy, and shutdownApplication runs on a clean user exit.
 */
public class XXXTaxiActivity extends XbtBaseActivity implements View.OnClickListener, XBT_Interface,
                                                                SoftTaximeterInterface, NavigationView.OnNavigationItemSelectedListener {

    private XMap xmapView;

    private ConstraintLayout layoutReady;
    private LinearLayout layoutAcceptedOrder;
    private LinearLayout layoutArrivalTime;
    private LinearLayout layoutWithClient;
    private LinearLayout layoutWaitClient;
    private LinearLayout layoutCallback;
    private LinearLayout layoutClientDelivered;
    private ConstraintLayout layoutNotReady;

    private DrawerLayout mDrawer;

    private int mCurrentTheme;
    private int mCurrentScreenOrientation;

    private BroadcastReceiver alarmReceiver;
    private BroadcastReceiver drvRegReceiver;
    private BroadcastReceiver bluetoothStateReceiver;
    private BroadcastReceiver dateTimeChangeReceiver;
    private BroadcastReceiver xtaximeterStateReceiver;
    private BroadcastReceiver gpsStatusReceiver;

    private final Handler taxiUI_handler;

	@Override
    public void onStart() {
    	XLogger.getInstance().i("XTAXI", "onStart()", true);
    	super.onStart();
    }

    @Override
    public void onRestart() {
    	XLogger.getInstance().i("XTAXI", "onRestart()", true);
    	super.onRestart();
    }

    @Override
    public void onPause() {
        XLogger.getInstance().i("XTAXI", String.format("onPause() isFinishing = %b", isFinishing()), true);
        super.onPause();
    }

	@Override
    public void onResume() {
        XLogger.getInstance().i("XTAXI", "onResume()", true);
        super.onResume();
    	
    	// If the theme or orientation preference changed while the screen was in the background,
    	// the current layout no longer matches. The user is asked to confirm a restart, with
    	// request code 777.
    	if (mCurrentTheme != PrefsActivity.getThemeNoActionBar(getApplicationContext())
                || mCurrentScreenOrientation != PrefsActivity.getScreenOrientation(getApplicationContext())) {
            startActivityForResult(new Intent(this, ConfigurationChangeConfirmationActivity.class), 777);
    	}

        // Without a loaded company, the GPS check is skipped. Later code reads company settings.
        if (CompanyInfo.getCompany() == null) {
            Log.e("XTAXI", "Company is NULL, return");
            return;
        }

        checkGpsAvailability();
    }

	@Override
    public void onStop() {
        XLogger.getInstance().i("XTAXI", "onStop()", true);
        super.onStop();
    }

	/**
	 * All teardown runs before super.onDestroy(). The finish() call afterwards has no effect on an
	 * activity that is already being destroyed.
	 */
	@Override
    public void onDestroy() {
        XLogger.getInstance().i("XTAXI", "onDestroy()", true);

        emergencyShutDown();

    	super.onDestroy();

    	finish();
    }

	/**
	 * Teardown run from onDestroy, so it may run after shutdownApplication already ran or before
	 * onCreate registered anything. Every step must therefore tolerate a repeat: receivers are
	 * unregistered inside try blocks, and the company and view are null-checked. Unlike
	 * shutdownApplication, it does not save the sequence counters or mark a clean exit.
	 */
	private void emergencyShutDown() {
        XLogger.getInstance().d("XTAXI", "========= EMERGENCY SHUTDOWN ==========", true);

        // Closes the child activity started with request code 106. It is repeated at the end of
        // shutdown, in case one was opened while teardown ran.
        this.finishActivity(106);

		stopGpsAbsenceNotificator();
		
		try {
            
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Swallowing it lets the remaining steps run when a receiver was never
            // registered or was already removed.
            unregisterReceiver(xtaximeterStateReceiver);
        } catch (IllegalArgumentException e2) {}

	    try {
	        
	        unregisterReceiver(alarmReceiver);
	    } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(dateTimeChangeReceiver);
        } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(gpsStatusReceiver);
        } catch (IllegalArgumentException e2) {}

        try {

            unregisterReceiver(drvRegReceiver);
        } catch (IllegalArgumentException e2) {}
          
        try {

            unregisterReceiver(bluetoothStateReceiver);
        }
        catch (IllegalArgumentException e2) {}
        
	    stopXBTService();

        // The company may be null here, for example when onResume returned early. Without the
        // check, the POS-type test would throw and abort the rest of the shutdown.
        if (CompanyInfo.getCompany() != null) {
            if (CompanyInfo.getCompany().getPosType() == 6) {
                stopD200Service();
            }
        }

        stopAutoGetReady();

	    CcsSender.disconnect();

		stopMegaChat();

        FPOrdersContainer.clear();
        Calibrator.shutdown();
		
		if (CompanyInfo.getCompany() != null) {
			// With a SOFT taximeter, a status other than 1 means its state is serialized to
			// "stax.xmain" so it can be restored on the next start. Status 1 and every other path
			// delete the file, so a stale backup is never left behind.
			if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
				if (SoftTaximeter.getStatus() == 1) {
					XLogger.getInstance().w("XTAXI", "clearing S-TAX backup file");
					Serializer.deleteFile("stax.xmain");
				}
				else {
					XLogger.getInstance().d("XTAXI", "backup S-TAX");
					Serializer.save(SoftTaximeter.prepareForBackup(), "stax.xmain");
					XLogger.getInstance().d("XTAXI", "finish backup S-TAX");
				}
			}
			else {
				XLogger.getInstance().w("XTAXI", "clearing S-TAX backup file");
				Serializer.deleteFile("stax.xmain");
			}
		}
		else {
			XLogger.getInstance().w("XTAXI", "clearing S-TAX backup file");
			Serializer.deleteFile("stax.xmain");
		}

        stopNavigationService();
	    
	    stopTaxiManagerService();
	    
	    AudioPlayer.destroy();
        XbtAudioManager.getInstance().destroy();
	    
	    if(taxiUI_handler != null) {
	    	taxiUI_handler.removeMessages(100);
	    }
	    if(xmapView != null) {
	    	xmapView.shutDown();
	    }

        XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE", true);
        // The log text names the RJCTT_ORDER flag, but the field actually cleared is
        // XBTConfig.isProlongingShift.
        XBTConfig.isProlongingShift = false;

		XTrackManager.getInstance().destroy();

        finishActivity(106);
	}
	
	/**
	 * Full shutdown taken only through shutDownCleanExit. Unlike emergencyShutDown, it assumes a
	 * company is loaded: getCompany() is dereferenced without a check. It stops the chat and
	 * calibrator only when the company uses them, and it persists the sequence state.
	 */
	private void shutdownApplication() {
        XLogger.getInstance().d("XTAXI", "========= SHUTTING DOWN APPLICATION ==========", true);

		// Clears the default uncaught-exception handler, so a crash during deliberate shutdown
		// reaches the platform default handler.
		Thread.setDefaultUncaughtExceptionHandler(null);

		stopGpsAbsenceNotificator();
		
		try {
            
            unregisterReceiver(xtaximeterStateReceiver);
        } catch (IllegalArgumentException e2) {}

	    try {
	        
	        unregisterReceiver(alarmReceiver);
	    } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(dateTimeChangeReceiver);
        } catch (IllegalArgumentException e2) {}
	    
	    try {
            
            unregisterReceiver(gpsStatusReceiver);
        } catch (IllegalArgumentException e2) {}

        try {
            
            unregisterReceiver(drvRegReceiver);
        } catch (IllegalArgumentException e2) {}
          
        try {

            unregisterReceiver(bluetoothStateReceiver);
        }
        catch (IllegalArgumentException e2) {}
        
	    stopXBTService();

        if (CompanyInfo.getCompany().getPosType() == 6) {
            stopD200Service();
        }

        stopAutoGetReady();
        CcsSender.disconnect();

		if (CompanyInfo.getCompany().getChatType() == 2) {
			stopMegaChat();
		}

        FPOrdersContainer.clear();
		if (CompanyInfo.getCompany().hasCalibratorConfig()) {
			Calibrator.shutdown();
		}

        stopNavigationService();

	    stopTaxiManagerService();
	    
	    AudioPlayer.destroy();
    	XbtAudioManager.getInstance().destroy();
	    
	    // Unlike emergencyShutDown, this has no null check. The handler is final, so it is set
	    // once, when the object is constructed.
	    taxiUI_handler.removeMessages(100);
		if (xmapView != null) {
			xmapView.shutDown();
		}
	    xmapView = null;

        layoutReady = null;
        layoutAcceptedOrder = null;
        layoutArrivalTime = null;
        layoutWaitClient = null;
        layoutCallback = null;
        layoutWithClient = null;
        layoutClientDelivered = null;
        layoutNotReady = null;
        
        XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to FALSE", true);
        XBTConfig.isProlongingShift = false;

		// The current sequence and iteration are shorts, widened to int for SharedPreferences.
		// They are written with commit(), so they are on disk before finish() runs.
		short curSeq = XConfiguration.getInstance().getState().getCurrentSeq();
        short iteration = XConfiguration.getInstance().getState().getIteration();

        SharedPreferences.Editor editor = getSharedPreferences("XSETTINGS", MODE_PRIVATE).edit();

        editor.putInt("XSETTINGS_SEQUENCE", curSeq);
        editor.putInt("XSETTINGS_ITERATION", iteration);
        editor.commit();

        XLogger.getInstance().d("SAVING", "Current sequence: " + curSeq, true);
        XLogger.getInstance().d("SAVING", "Current iteration: " + iteration, true);

		XTrackManager.getInstance().destroy();

	}

	/**
	 * Uses commit(), not apply(), so the flag is written synchronously before the process may be
	 * ended by the shutdown that follows.
	 */
	private void saveCleanExit(boolean value) {
		SharedPreferences.Editor editor = getSharedPreferences("XSETTINGS", MODE_PRIVATE).edit();

        editor.putBoolean("XSETTINGS_CLEAN_EXIT", value);   
       
        editor.commit();		

        XLogger.getInstance().d("SAVING", "Clean exit", value);
	}
	
	/**
	 * Blocks exit while the POS still has a bank connection: the terminal wait screen opens
	 * instead, and nothing is torn down. Otherwise it resets the destination indices, records a
	 * clean exit, shuts down and finishes, in that order. This way the clean-exit flag is saved
	 * even if teardown fails partway.
	 */
	private void shutDownCleanExit() {
		if (HemsConfig.hasBankConnection()) {
            XLogger.getInstance().w("XTAXI", "POS is busy!", true);

			Intent intent = new Intent(this, TerminalWaitActivity.class);
			startActivity(intent);
		}
		else {			
			HemsConfig.BANK_DEST_IND = 0;
			HemsConfig.ECR_DEST_IND  = 0;
			
			saveCleanExit(true);
			
			shutdownApplication();
					
		    this.finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		XLogger.getInstance().i("XTAXI", "onBackPressed()", true);

        // Back first closes an open drawer. Only when the drawer is closed does it ask to confirm
        // shutdown, with request code 666.
        if(mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            startActivityForResult(new Intent(this, ShutdownConfirmationActivity.class), 666);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        switch(item.getItemId()) {
            case R.id.nav_settings:
                XLogger.getInstance().d("UI_MENU", "SETTINGS PRESSED", true);
                startActivity(new Intent(this, PrefsActivity.class));
                break;
            case R.id.nav_get_queues:
                XLogger.getInstance().d("UI_MENU", "GET QUEUES PRESSED", true);
                TaxiManagerService.getQueues();
                break;
            case R.id.nav_call_oper:
                XLogger.getInstance().d("UI_MENU", "CALL OPERATOR", true);
                handleRequestCall(TodoCallback.CallbackTarget.Operator);
                break;
            case R.id.nav_call_dispatcher:
                XLogger.getInstance().d("UI_MENU", "CALL DISPATCHER", true);
                handleRequestCall(TodoCallback.CallbackTarget.Dispatcher);
                break;
            case R.id.nav_call_client:
                XLogger.getInstance().d("UI_MENU", "CALL CLIENT", true);
                handleRequestCall(TodoCallback.CallbackTarget.Client);
                break;
            case R.id.nav_upload_logs:
                XLogger.getInstance().d("UI_MENU", "UPLOAD LOGS", true);
                Bundle logsBundle = new Bundle();
                logsBundle.putString("$xtaxi_cur_log", XLogger.getCurrentLog());
                logsBundle.putBoolean("$xtaxi_clear_logs", false);
                Intent logUploaderIntent = new Intent(XXXTaxiActivity.this, LogUploaderActivity.class);
                logUploaderIntent.putExtras(logsBundle);
                startActivity(logUploaderIntent);
                break;
            case R.id.nav_void:
                XLogger.getInstance().d("UI_MENU", "VOID PRESSED", true);
                startActivity(new Intent(this, ManualVoidActivity.class));
                break;
            case R.id.nav_maintenance_resetseq:
                XLogger.getInstance().d("UI_MENU", "RESET SEQ PRESSED", true);
                TaxiManagerService.resetSeq();
                break;
            case R.id.nav_info:
                XLogger.getInstance().d("UI_MENU", "INFO PRESSED", true);
                startActivity(new Intent(this, Info.class));
                break;
            case R.id.nav_card_unified_process:
                XLogger.getInstance().d("UI_MENU", "CARD PROCESS", true);
                Intent cardIntent = new Intent(this, CardUnifiedRequestActivity.class);
                Bundle cardBundle = new Bundle();
                cardBundle.putByte("$crt", CompanyInfo.getCompany().getCardUnifiedProcessType());
                cardBundle.putBoolean("$validation", CompanyInfo.getCompany().hasPermissionCardUnifiedValidation());
                // The order id is 0 when no order is active. The state is assumed to be a
                // StateTaxi.
                SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                cardBundle.putLong("$orderid", sOrder != null ? sOrder.orderId : 0L);
                cardIntent.putExtras(cardBundle);
                startActivity(cardIntent);
                break;
            case R.id.nav_loyalty_check:
                XLogger.getInstance().d("UI_MENU", "LOYALTY VALIDATION", true);
                startActivity(new Intent(this, LoyaltyInformationActivity.class));
                break;
            case R.id.nav_test:
                XLogger.getInstance().d("UI_MENU", "TEST PRESSED", true);
                TEST();
                break;
            case R.id.nav_adj_coords:
                XLogger.getInstance().d("UI_MENU", "ADJUST COORDS", true);
                startActivity(new Intent(this, AdjustCoordsActivity.class));
                break;
            // Picks the batch or settlement screen by POS type: 1, 2, 3 or 6. Any other type only
            // shows a toast.
            case R.id.nav_batch_send:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchProgressActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 2) {
                    startActivity(new Intent(this, FirstDataBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 3) {
                    startActivity(new Intent(this, InpasBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 6) {
                    startActivity(new Intent(this, D200SettlementActivity.class));
                }
                else {
                    Toast.makeText(getApplicationContext(), "Unknown terminal type!", Toast.LENGTH_SHORT).show();
                }

                break;
            // Batch copy exists only for POS type 1. Other types do nothing, with no message.
            case R.id.nav_batch_copy:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchCopyActivity.class));
                }

                break;
            case R.id.nav_map_download:
                XLogger.getInstance().d("UI_MENU", "MAP DOWNLOAD PRESSED", true);
                prepareMapDownload();
                break;
            case R.id.nav_batch_print:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL PRINT PRESSED", true);

                // A null result means there is no stored batch. The receipt text is passed to the
                // print screen as a single receipt.
                String receipt = BatchFileManager.loadFromFile();
                if (receipt != null) {
                    Intent printIntent = new Intent(this, PrintActivity.class);

                    Bundle printBundle = new Bundle();
                    printBundle.putSerializable("$print_single", receipt);
                    printIntent.putExtras(printBundle);
                    startActivity(printIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "There is no batch!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.nav_cancel_order:
                XLogger.getInstance().d("UI_MENU", "MENU CANCEL ORDER PRESSED", true);
                // The layouts are reset before the cancel command is sent to the service, so the
                // screen no longer shows the order.
                resetLayouts();
                TaxiManagerService.handleUICmd(2);
                break;
            default:
                break;
        }

        mDrawer.closeDrawer(GravityCompat.START);

        return false;
    }

	/**
	 * Options-menu counterpart of onNavigationItemSelected, with the same behaviour per item. It
	 * does not touch the drawer.
	 */
	private void menuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_options_cancel_order:
				XLogger.getInstance().d("UI_MENU", "MENU CANCEL ORDER PRESSED", true);
				resetLayouts();
            	TaxiManagerService.handleUICmd(2);
            	break;
            case R.id.menu_card_unified_process:
				XLogger.getInstance().d("UI_MENU", "CARD PROCESS", true);

				Intent cardIntent = new Intent(this, CardUnifiedRequestActivity.class);
				Bundle cardBundle = new Bundle();
				cardBundle.putByte("$crt", CompanyInfo.getCompany().getCardUnifiedProcessType());
				cardBundle.putBoolean("$validation", CompanyInfo.getCompany().hasPermissionCardUnifiedValidation());
				SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
				cardBundle.putLong("$orderid", sOrder != null ? sOrder.orderId : 0L);
				cardIntent.putExtras(cardBundle);
				startActivity(cardIntent);

            	break;
			case R.id.menu_options_loyalty_check:
				XLogger.getInstance().d("UI_MENU", "LOYALTY VALIDATION", true);
                startActivity(new Intent(this, LoyaltyInformationActivity.class));
            	break;
			case R.id.menu_maintenance_resetseq:
				XLogger.getInstance().d("UI_MENU", "RESET SEQ PRESSED", true);
				TaxiManagerService.resetSeq();
				break;
			case R.id.menu_call_dispatcher:
				XLogger.getInstance().d("UI_MENU", "CALL DISPATCHER", true);
				handleRequestCall(TodoCallback.CallbackTarget.Dispatcher);
                break;
			case R.id.menu_call_client:
				XLogger.getInstance().d("UI_MENU", "CALL CLIENT", true);
				handleRequestCall(TodoCallback.CallbackTarget.Client);
				break;
			case R.id.menu_call_oper:
				XLogger.getInstance().d("UI_MENU", "CALL OPERATOR", true);
				handleRequestCall(TodoCallback.CallbackTarget.Operator);
                break;
			case R.id.menu_settings:
				XLogger.getInstance().d("UI_MENU", "SETTINGS PRESSED", true);
                startActivity(new Intent(this, PrefsActivity.class));
				break;
			case R.id.menu_info:
				XLogger.getInstance().d("UI_MENU", "INFO PRESSED", true);
                startActivity(new Intent(this, Info.class));
				break;
			case R.id.menu_test:
				XLogger.getInstance().d("UI_MENU", "TEST PRESSED", true);
				TEST();
				break;
            case R.id.menu_upload_logs:
                XLogger.getInstance().d("UI_MENU", "UPLOAD LOGS", true);
                Bundle logsBundle = new Bundle();
                logsBundle.putString("$xtaxi_cur_log", XLogger.getCurrentLog());
                logsBundle.putBoolean("$xtaxi_clear_logs", false);
                Intent logUploaderIntent = new Intent(XXXTaxiActivity.this, LogUploaderActivity.class);
                logUploaderIntent.putExtras(logsBundle);
                startActivity(logUploaderIntent);
                break;
            case R.id.menu_void:
                XLogger.getInstance().d("UI_MENU", "VOID PRESSED", true);
                startActivity(new Intent(this, ManualVoidActivity.class));
                break;
            case R.id.menu_batch_send:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchProgressActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 2) {
                    startActivity(new Intent(this, FirstDataBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 3) {
                    startActivity(new Intent(this, InpasBatchActivity.class));
                }
                else if (CompanyInfo.getCompany().getPosType() == 6) {
                    startActivity(new Intent(this, D200SettlementActivity.class));
                }
                else {
                    Toast.makeText(getApplicationContext(), "Unknown terminal type!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.menu_batch_copy:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL SEND PRESSED", true);

                if (CompanyInfo.getCompany().getPosType() == 1) {
                    startActivity(new Intent(this, BatchCopyActivity.class));
                }

                break;
            case R.id.menu_adj_coords:
                XLogger.getInstance().d("UI_MENU", "ADJUST COORDS", true);
                startActivity(new Intent(this, AdjustCoordsActivity.class));
                break;
            case R.id.menu_map_download:
                XLogger.getInstance().d("UI_MENU", "MAP DOWNLOAD PRESSED", true);
                prepareMapDownload();
                break;
            case R.id.menu_batch_print:
                XLogger.getInstance().d("UI_MENU", "BATCH TERMINAL PRINT PRESSED", true);

                String receipt = BatchFileManager.loadFromFile();
                if (receipt != null) {
                    Intent printIntent = new Intent(this, PrintActivity.class);

                    Bundle printBundle = new Bundle();
                    printBundle.putSerializable("$print_single", receipt);
                    printIntent.putExtras(printBundle);
                    startActivity(printIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "There is no batch!", Toast.LENGTH_SHORT).show();
                }

                break;
			default:
				break;
		}
	}
	
}

/*
 * Runs a foreground Android service that owns the link to the AVL server and turns driver actions
 * into text commands for it. onCreate builds a ConnectionManager from the CompanyInfo address and
 * forwards its traffic and status events to a static UI listener. It then starts the connection
 * and posts the ongoing notification. Static methods build "$TMSG=" or "$STATE:" strings, wrap
 * them with XCommand and send them through that connection, or hand parameter objects to
 * AVLCommandProcessor. handleUICmd and changeState gate every state change on the current state
 * held in XConfiguration. The static fields are shared by all callers, and sends are dropped
 * whenever no service instance has run onCreate.
 */
package belmeria.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dalrotro.xtaxi.R;

import lorbetro.cache.PaycheckContainer;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.utils.Base64;

import belmeria.navigation.NavigationService;
import belmeria.navigation.XGeoPoint;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.ui.MessageBoxActivity;
import belmeria.ui.SwitchToNotReadyActivity;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.CheckCardCommandParams;
import belmeria.utils.Serializer;
import belmeria.utils.StateChangeParams;
import belmeria.utils.XLogger;
import belmeria.utils.XTrackManager;

/**
 * All public entry points are static, so activities reach the connection of the last created
 * instance without binding; onCreate and onDestroy set and clear that shared state.
 */
public class TaxiManagerService extends Service {
	private static final String TAG = "TAXI_MANAGER_SERVICE";

	/**
	 * Message "what" posted to statusUpdateHandler after a UI-driven state change; its obj is the
	 * new state id boxed as a Byte.
	 */
	public static final int MSG_STATUS_CHANGE = 1;

	private NotificationManager mNM;

	// ID для нотификатора
	private int NOTIFICATION = R.mipmap.ic_xtaxi;

	/**
	 * Created in onCreate and set to null in shutDownService; sendData checks for null, so
	 * commands issued outside that window are silently dropped.
	 */
	private static ConnectionManager connectionManager;

	/**
	 * Set in onCreate and cleared in onDestroy; methods that load string resources for the UI
	 * check it for null first.
	 */
	private static Context appContext;

	/**
	 * Only one listener is held; setUIUpdateListener replaces any earlier one, and every use in
	 * this class checks it for null.
	 */
	public static Taxi_UI_UpdateListener UI_UPDATE_LISTENER;
	private static FPO_UpdateListener FPO_UPDATE_LISTENER;

	public static boolean FPO_WAITING_FLAG = false;

	/**
	 * Starts at -1; reuqestReadyForDistrict overwrites it even when it then sends nothing.
	 */
	public static int chosenDistrict = -1;

	/**
	 * UI command 40 sets this before requesting the queue list; this class only ever sets it to
	 * true.
	 */
	public static boolean processingChooseDistrict = false;

	/**
	 * Receives MSG_STATUS_CHANGE messages; handleUICmd posts them only after changeState has
	 * accepted the transition.
	 */
	private static Handler statusUpdateHandler;

	public static void setStatusUpdateHandler(Handler hdlr) {
		statusUpdateHandler = hdlr;
	}

	public static void removeStatusUpdateHandler() {
		statusUpdateHandler = null;
	}

	public static void setUIUpdateListener(Taxi_UI_UpdateListener listener) {
		UI_UPDATE_LISTENER = listener;
	}

	public static void removeUIUpdateListener() {
		UI_UPDATE_LISTENER = null;
	}

	public static void setFPOListener(FPO_UpdateListener listener) {
		FPO_UPDATE_LISTENER = listener;
	}

	public static void removeFPOListener() {
		FPO_UPDATE_LISTENER = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		XLogger.getInstance().d(TAG, "Creating ConnectionManagerService", true);

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		appContext = getApplicationContext();

		// The server address and port are read once here, so a changed company setting takes
		// effect only after the service is recreated.
		connectionManager = new ConnectionManager(CompanyInfo.getCompany().getAvlIpAddress(), CompanyInfo.getCompany().getAvlPort());
		// The listener is registered before startService opens the connection, so the first
		// traffic and status events are already forwarded to the UI.
		connectionManager.addConnectionManagerListener(new ConnectionManagerListener() {

			@Override
			public void dataReceived(Object sour) {
				if (UI_UPDATE_LISTENER != null)
					UI_UPDATE_LISTENER.incrementDataReceived();
			}

			@Override
			public void registerDataSent() {
				if (UI_UPDATE_LISTENER != null)
					UI_UPDATE_LISTENER.incrementDataSent();
			}

			@Override
			public void updateAVLstatus(boolean state) {
				if (state) {
					if (UI_UPDATE_LISTENER != null)
						UI_UPDATE_LISTENER.updateAVLstatus(1);
				} else {
					if (UI_UPDATE_LISTENER != null)
						UI_UPDATE_LISTENER.updateAVLstatus(0);
				}
			}

			@Override
			public void saveSequence() {
				if (UI_UPDATE_LISTENER != null) {
					UI_UPDATE_LISTENER.saveSequence();
				}
			}

		});

		// The connection is started before startForeground is called in showNotification.
		startService();
		showNotification();
	}

	// Метод вызывается при старт сервиса, но не при бинде!!!!!
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		XLogger.getInstance().e(TAG, "onStartCommand()", true);

		return START_NOT_STICKY;
	}

	/**
	 * Нотификатор сервиса (с каналом для Android 8)
	 */
	private void showNotification() {
		XLogger.getInstance().e(TAG, "showNotification()", true);

		String notificationChannelId = "";
		// Below API 26 the channel id stays empty and is never used, since the older Builder
		// constructor takes no channel.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			notificationChannelId = createNotificationChannel();
		}

		// при нажатии на нотификатор будем попасть на активити
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, new Intent(
						getApplicationContext(), XXXTaxiActivity.class), 0);

		// заполняем данными
		Notification notification;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			notification = new Notification.Builder(
					getApplicationContext(), notificationChannelId)
					.setContentTitle("XTAXI")
					.setSmallIcon(R.mipmap.ic_xtaxi)
					.setContentIntent(contentIntent)
					.setCategory(Notification.CATEGORY_SERVICE).build();
		} else {
			notification = new Notification.Builder(
					getApplicationContext())
					.setContentTitle("XTAXI")
					.setSmallIcon(R.mipmap.ic_xtaxi)
					.setContentIntent(contentIntent).build();
		}

		// отображаем
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Together with FLAG_ONGOING_EVENT this keeps the notification visible while the service
		// runs; stopForeground in onDestroy removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR; // с этим флагом
															// нотификация не
															// убирается при
															// очистке
		startForeground(NOTIFICATION, notification);
	}

	/**
	 * Создаем chanelID для Android 8
	 *
	 * @return
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel() {
		String channelId = "xtaxi_service";
		String channelName = "XTAXI Service";
		NotificationChannel chan = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);
		return channelId;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		XLogger.getInstance().e("XTAXI", "SHIT!!! LOW MEMORY!!!", true);

		final long maxMemory = Runtime.getRuntime().maxMemory();
		final long totalMemory = Runtime.getRuntime().totalMemory();
		final long freeMemory = Runtime.getRuntime().freeMemory();

		// Byte counts are divided by 1024 to log KB, e.g. 268435456 bytes of maxMemory are logged
		// as 262144.
		final long progressMemory1 = maxMemory / 1024L;
		final String progressMemory2 = "Memory available: " + String.valueOf(progressMemory1) + "\n";

		final long progressMemory3 = totalMemory / 1024L;
		final String progressMemory4 = "Memory total: " + String.valueOf(progressMemory3) + "\n";

		final long progressMemory5 = freeMemory / 1024L;
		final String progressMemory6 = "Memory free: " + String.valueOf(progressMemory5) + "\n";

		final long progressMemory7 = freeMemory;
		final float progressMemory8 = (float) progressMemory7;
		// Percentage of the current heap in use: with 100 MB total and 25 MB free, (1 - 25/100) *
		// 100 gives 75.0.
		final String progressMemory9 = (1.0F - progressMemory8 / (float) totalMemory) * 100.0F + "\n";
		String progressMemoryLabel = "Memory %: " + progressMemory9;

		XLogger.getInstance().e("XTAXI", progressMemory2 + progressMemory4 + progressMemory6 + progressMemoryLabel, true);

		XLogger.getInstance().i(TAG, "message box = low memory");
		Intent intent = new Intent(this, MessageBoxActivity.class);
		Bundle data = new Bundle();
		data.putString("$info", this.getString(R.string.msg_err_low_memory));
		intent.putExtras(data);
		// A Service context has no task of its own, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	/**
	 * Стартуем сервис
	 */
	public void startService() {
		XLogger.getInstance().d(TAG, "Starting TaxiManagerService", true);

		connectionManager.startConnection();
		connectionManager.startSynchronizator();
	}

	/**
	 * Срабатывает на стоп сервиса
	 */
	public void shutDownService() {
		XLogger.getInstance().d(TAG, "Stopping TaxiManagerService", true);

		connectionManager.stopConnection();
		connectionManager.removeConnectionManagerListener();
		connectionManager = null;
	}

	/**
	 * Передать на сервер какие-либо данные
	 *
	 * @param data
	 */
	public static void sendData(byte[] data) {
		if (connectionManager != null)
			connectionManager.sendData(data);
	}

	/**
	 * Обработчик нажатий на UI
	 *
	 * @param cmd
	 */
	public static void handleUICmd(int cmd) {
		switch (cmd) {
		case 1:
			// The result is ignored because changeState(2) shows its own notice for both success
			// and missing GPS.
			changeState((byte) 2);
			break;
		case 2:
			// On a rejected transition nothing is cleared or saved, so the stored order survives.
			if (!changeState((byte) 3))
				return;
			if (UI_UPDATE_LISTENER != null) {
				UI_UPDATE_LISTENER.setQueue(null);
				UI_UPDATE_LISTENER.setState((byte) 3, false, true, false);

				// In this branch the handler is notified only when a UI listener is registered.
				if (statusUpdateHandler != null)
					statusUpdateHandler.obtainMessage(MSG_STATUS_CHANGE, Byte.valueOf((byte) 3)).sendToTarget();
			}
			((StateTaxi) XConfiguration.getInstance().getState()).clearStrings();

			// The order is written after clearStrings, so the saved "ord.xmain" file matches the
			// cleared state after a restart.
			Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).sOrder, "ord.xmain");

			// Trip settings are cleared and then saved, so a stale trip is not reloaded from
			// "trip.xmain".
			if (XBTConfig.tripRuntimeSettings != null) {
				XBTConfig.tripRuntimeSettings.clear();
				Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
			}
			break;
		case 3:
			if (!changeState((byte) 5))
				return;
			if (UI_UPDATE_LISTENER != null)
				UI_UPDATE_LISTENER.setState((byte) 5, false, true, false);

			if (statusUpdateHandler != null)
				statusUpdateHandler.obtainMessage(MSG_STATUS_CHANGE, Byte.valueOf((byte) 5)).sendToTarget();
			break;
		case 4:
			if (!changeState((byte) 3))
				return;
			if (UI_UPDATE_LISTENER != null) {
				// Code 4 differs from code 2 only by resetting the balance text; without a context
				// it falls back to an empty string.
				if (appContext != null) {
					UI_UPDATE_LISTENER.setBalance(appContext.getString(R.string.text_no_balance));
					UI_UPDATE_LISTENER.setQueue(null);
				} else {
					UI_UPDATE_LISTENER.setBalance("");
					UI_UPDATE_LISTENER.setQueue(null);
				}
				UI_UPDATE_LISTENER.setState((byte) 3, false, true, false);

				if (statusUpdateHandler != null)
					statusUpdateHandler.obtainMessage(MSG_STATUS_CHANGE, Byte.valueOf((byte) 3)).sendToTarget();
			}
			((StateTaxi) XConfiguration.getInstance().getState()).clearStrings();

			Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).sOrder, "ord.xmain");

			if (XBTConfig.tripRuntimeSettings != null) {
				XBTConfig.tripRuntimeSettings.clear();
				Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
			}
			break;
		case 5:
			if (!changeState((byte) 6))
				return;
			if (UI_UPDATE_LISTENER != null)
				UI_UPDATE_LISTENER.setState((byte) 6, false, true, false);

			if (statusUpdateHandler != null)
				statusUpdateHandler.obtainMessage(MSG_STATUS_CHANGE, Byte.valueOf((byte) 6)).sendToTarget();
			break;
		case 6:
			if (!changeState((byte) 7))
				return;
			if (UI_UPDATE_LISTENER != null)
				UI_UPDATE_LISTENER.setState((byte) 7, false, true, false);

			if (statusUpdateHandler != null)
				statusUpdateHandler.obtainMessage(MSG_STATUS_CHANGE, Byte.valueOf((byte) 7)).sendToTarget();
			break;
		case 7:
			if (!changeState((byte) 9))
				return;
			if (UI_UPDATE_LISTENER != null)
				UI_UPDATE_LISTENER.setState((byte) 9, false, true, false);

			if (statusUpdateHandler != null)
				statusUpdateHandler.obtainMessage(MSG_STATUS_CHANGE, Byte.valueOf((byte) 9)).sendToTarget();
			break;
		case 10:
			requestReadyWithoutGPS();
			break;
		case 20:
			// команда пока ничего не делает
			break;
		case 31:
			changeCar("");
			break;
		case 40:
			// The flag is raised before the request is sent, so it is already set when the queue
			// list arrives.
			processingChooseDistrict = true;
			getQueues();
			break;
		}
	}

	/**
	 * Сменить машину
	 */
	public static void changeCar(String newCarName) {
		// Builds "$TMSG=<UID>,chcar,<name>", e.g. "$TMSG=123,chcar,A1"; UI command 31 calls it
		// with an empty name, which ends the string with ",chcar,".
		StringBuffer command = new StringBuffer();
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",chcar,").append(newCarName);

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command.toString(), ""));
	}

	/**
	 * Запросить данные по машине
	 */
	public static void checkCar() {
		// Sends "$TMSG=<UID>,getcar" tagged with the current state and iteration.
		StringBuffer command = new StringBuffer();
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",getcar");

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command.toString(), ""));
	}

	/**
	 * Смена машины и запрос данных
	 */
	public static void changeCarAndCheck(String newCarName) {
		// Sends chcar and getcar in one batch message, with the change first and the query second.
		List<String> cmds = new ArrayList<String>();

		StringBuffer command = new StringBuffer();
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",chcar,").append(newCarName);

		cmds.add(command.toString());

		// setLength(0) reuses the buffer; the first command is already in the list as its own
		// String.
		command.setLength(0);
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",getcar");

		cmds.add(command.toString());

		sendData(XCommand.makeComplexBatchMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), cmds));

		cmds.clear();
	}

	/**
	 * Завершить заказ с квитанцией
	 *
	 * @param orderNumber
	 *            номер заказа
	 * @param cardNumber
	 *            номер карты
	 * @param paySum
	 *            сумма
	 * @param dispOrderNum
	 *            номер заказа у диспетчера
	 */
	public static void makeOrderCardReceipt(String orderNumber, String cardNumber, String paySum, String dispOrderNum) {
		// Fields are joined in the order order, card, sum and dispatcher order number; none of
		// them is escaped, so a value containing a comma would shift the fields after it.
		StringBuffer command = new StringBuffer();
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",mkord,").append(orderNumber)
				.append(',').append(cardNumber).append(',').append(paySum).append(',').append(dispOrderNum);

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command.toString(), ""));

		((StateTaxi) XConfiguration.getInstance().getState()).checkNumber = "";
		((StateTaxi) XConfiguration.getInstance().getState()).cardNumber = "";
		((StateTaxi) XConfiguration.getInstance().getState()).moneySumm = 0d;
		((StateTaxi) XConfiguration.getInstance().getState()).withCard = false;
		((StateTaxi) XConfiguration.getInstance().getState()).distanceKm = 0d;
	}

	/**
	 * Завершить заказ с чеком
	 *
	 * @param paycheck
	 */
	public static void makeOrderWithPaycheck(Paycheck paycheck) {
		// Uses the single "mkcheck" form; the paycheck is not added to PaycheckContainer here.
		String command = createMkcheckCommand(paycheck, false);

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command, ""));
	}

	/**
	 * Обработка накопившихся чеков
	 */
	public static void processPaycheckBatch() {
		processPaycheckBatchV2();
	}

	/**
	 * Отправка неподтвержденных чеков пачками по 4
	 */
	private static void processPaycheckBatchV2() {
		// Resends every paycheck not yet accepted, four commands per message: six pending checks
		// go out as one batch of 4 and then one of 2.
		XLogger.getInstance().d(TAG, "Processing paycheck batch = " + PaycheckContainer.getActualSize(), true);

		if (PaycheckContainer.isEmpty())
			return;

		Paycheck paycheck;
		List<String> cmds = new ArrayList<String>();
		int counter = 0;

		// Iterates the container's map directly; entries marked acceptedByCQ are skipped, and
		// nothing here marks them.
		for (Object key : PaycheckContainer.getCahce().keySet()) {
			paycheck = (Paycheck) PaycheckContainer.getCahce().get(key);

			// проверим какие еще чеки не подтверждены
			if (paycheck.acceptedByCQ)
				continue;

			cmds.add(createMkcheckCommand(paycheck, true));

			counter++;

			// When four commands have been collected they are sent and the list is emptied for the
			// next group.
			if (counter == 4) {
				TaxiCommandManager.sendDataToServer(cmds);
				counter = 0;
				cmds.clear();
			}
		}

		// Sends the remainder when the count was not a multiple of four; an empty list sends
		// nothing.
		if (cmds.size() != 0)
			// отправляем данные
			TaxiCommandManager.sendDataToServer(cmds);
	}

	/**
	 * Layout: type, start time, end time, 0, 0, distance, receipt number, 0, extra, fare, then
	 * "1,<card>" or "0". For example, start "10:00:00", end "10:15:00", distance 5.2, receipt 17,
	 * extra 0, fare 150 and no card give "...,mkcheck,10,00,00,10,15,00,0,0,5.2,17,0,0,150,0".
	 */
	private static String createMkcheckCommand(Paycheck paycheck, boolean isBatch) {
		//сформировать пакет на отправку
		StringBuffer command = new StringBuffer();
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID());

		if (isBatch)
			command.append(",mkbcheck,");
		else
			command.append(",mkcheck,");

		// Replacing colons with commas splits each time into separate hour, minute and second
		// fields.
		command.append(paycheck.START_TIME.replace(":", ",")).append(',').append(paycheck.END_TIME.replace(":", ","))
				.append(',');

		command.append(0).append(',').append(0).append(',').append(paycheck.DISTANCE).append(',')
				.append(paycheck.RECEIPT_NUM).append(',').append(0).append(',').append(paycheck.EXTRA).append(',')
				.append(paycheck.FARE).append(',');

		// CLIENT_CARD must not be null; an empty string marks a payment without a card.
		if (!paycheck.CLIENT_CARD.equals("")) {
			command.append("1,");
			command.append(paycheck.CLIENT_CARD);
		} else
			command.append("0");

		return command.toString();
	}

	/**
	 * Отправить запрос на проверку карты
	 *
	 * @param cardNumber
	 */
	public static void checkCardReceipt(String cardNumber, String orderSumm) {
		// Builds no string here; AVLCommandProcessor builds and sends the card check from these
		// two fields.
		CheckCardCommandParams dp = new CheckCardCommandParams();
		dp.cardNumber = cardNumber;
		dp.summ = orderSumm;

		AVLCommandProcessor.processCommand(dp);
	}

	/**
	 * Получить список очередей
	 */
	public static void getQueues() {
		// The request is sent as a "GETQUEUES" text message; the notice is shown right after
		// sending, not after the reply.
		StringBuffer command = new StringBuffer();

		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",GETQUEUES");

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command.toString(), ""));

		if (UI_UPDATE_LISTENER != null && appContext != null)
			UI_UPDATE_LISTENER.showNotification(appContext.getString(R.string.message_text_queues_sent));
	}

	/**
	 * Обнулить последовательность
	 */
	public static void resetSeq() {
		// Sets the sequence to 0 and asks the UI listener to persist it; with no listener the
		// reset is kept only in memory.
		XLogger.getInstance().w("MAIN", "RESETTING SEQUENCE", true);
		XConfiguration.getInstance().getState().setCurrentSeq((short) 0);

		if (UI_UPDATE_LISTENER != null)
			UI_UPDATE_LISTENER.saveSequence();
	}

	@Override
	public void onDestroy() {
		XLogger.getInstance().d(TAG, "Destroying ConnectionManagerService", true);

		// The notification is removed first, then the connection is closed, and the context is
		// cleared last so nothing sent during shutdown loses it.
		stopForeground(true);
		shutDownService();

		appContext = null;
		super.onDestroy();
	}

	/**
	 * Запрос на смену очереди
	 */
	public static void reuqestReadyForDistrict(int district) {
		// The district is stored before the state check, so it changes even when the current state
		// is not 3 and nothing is sent.
		chosenDistrict = district;

		// The request is sent only in state 3, the same state changeState accepts for moving to 2.
		if (XConfiguration.getInstance().getState().getCurrentState() != 3)
			return;

		// сформировать пакет на отправку
		((StateTaxi) XConfiguration.getInstance().getState()).qPosition = null;

		StringBuffer command = new StringBuffer();
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",rstate,2");

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command.toString(), ""));

		if (UI_UPDATE_LISTENER != null && appContext != null)
			UI_UPDATE_LISTENER.showNotification(appContext.getString(R.string.message_text_queues_sent));
	}

	/**
	 * Sends the same "rstate,2" request as changeState(2) but with an empty track string and
	 * without checking for a location fix.
	 */
	public static void requestReadyWithoutGPS() {
		if (XConfiguration.getInstance().getState().getCurrentState() != 3)
			return;

		// сформировать пакет на отправку
		((StateTaxi) XConfiguration.getInstance().getState()).qPosition = null;

		StringBuffer command = new StringBuffer();
		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",rstate,2");

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command.toString(), ""));

		if (UI_UPDATE_LISTENER != null && appContext != null)
			UI_UPDATE_LISTENER.showNotification(appContext.getString(R.string.message_text_rstate_sent));
	}

	/**
	 * Завершить заказ по чеку через команду $STATE
	 *
	 * @param paycheck
	 */
	public static void endOrderWithPaycheck(Paycheck paycheck) {
		// Builds a "$STATE:" line directly: UID, sequence, previous state, 3, "adc" or "ad",
		// times, receipt, zeros, card flag, extra, fare, optional card, Unix seconds and distance.
		short seq = XConfiguration.getInstance().getCurrentSequence();

		StringBuffer command = new StringBuffer();
		command.append("$STATE:").append(CompanyInfo.getCompany().getUID());
		// The current state is appended before setState(3) overwrites it, so the line records the
		// state the order ended from.
		command.append(',').append(seq).append(',')
				.append(XConfiguration.getInstance().getState().getCurrentState());
		command.append(',').append(3);
		XConfiguration.getInstance().getState().setState((byte) 3);

		if (!paycheck.CLIENT_CARD.equals(""))
			command.append(",adc,");
		else
			command.append(",ad,");

		command.append(paycheck.START_TIME.replace(":", ",")).append(',').append(paycheck.END_TIME.replace(":", ","))
				.append(',');

		command.append(paycheck.RECEIPT_NUM).append(',').append(0).append(',').append(0).append(',').append(0)
				.append(',');

		command.append("0,");

		if (!paycheck.CLIENT_CARD.equals(""))
			command.append("1,");
		else
			command.append("0,");

		command.append(paycheck.EXTRA).append(',').append(paycheck.FARE).append(',');

		if (!paycheck.CLIENT_CARD.equals(""))
			command.append(paycheck.CLIENT_CARD).append(',');

		// Milliseconds are turned into whole seconds by multiplying by 0.001 and truncating, e.g.
		// 5123 ms gives 5.
		command.append((long) (new Date().getTime() * 0.001));

		double dist = paycheck.DISTANCE;

		command.append(',').append(dist);

		// save command
		XTrackManager.getInstance().saveCommand(Short.toString(seq), command.toString());

		// отправка трека
		String sTrackStr = AVLCommandProcessor.getTracking(21, 0.0d);

		Log.w("TAXI_MANAGER_SERVICE", "Cmd: " + command.toString());

		TaxiCommandManager.sendDataToServer(command.toString(), sTrackStr);

		// Unlike handleUICmd, no message is posted to statusUpdateHandler here; only the UI
		// listener sees the change to state 3.
		if (UI_UPDATE_LISTENER != null) {
			UI_UPDATE_LISTENER.setQueue(null);
			UI_UPDATE_LISTENER.setState((byte) 3, false, true, false);
		}
		((StateTaxi) XConfiguration.getInstance().getState()).clearStrings();

		// Persistence happens in the same order as in handleUICmd: clear the strings, then save
		// the order and the trip settings.
		Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).sOrder, "ord.xmain");

		if (XBTConfig.tripRuntimeSettings != null) {
			XBTConfig.tripRuntimeSettings.clear();
			Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
		}
	}

	/**
	 * Обновить FPO
	 */
	public static void refreshFPO(boolean ignoreWaitingFlag) {
		// Each listener is notified only if registered; the flag goes only to the UI listener.
		if (UI_UPDATE_LISTENER != null)
			UI_UPDATE_LISTENER.showNotificationFPO(ignoreWaitingFlag);

		if (FPO_UPDATE_LISTENER != null)
			FPO_UPDATE_LISTENER.refresh();
	}

	/**
	 * StateMachine
	 *
	 * @param id
	 */
	public static boolean changeState(byte id) {
		// --------------------------------
		if (id == 2 && XConfiguration.getInstance().getState()
				.getCurrentState() != 3)
			return false;

		if (id == 3) {
			if (XConfiguration.getInstance().getState().getCurrentState() != 2
					&& XConfiguration.getInstance().getState().getCurrentState() != 4
					&& XConfiguration.getInstance().getState().getCurrentState() != 5
					&& XConfiguration.getInstance().getState().getCurrentState() != 6
					&& XConfiguration.getInstance().getState().getCurrentState() != 7
					&& XConfiguration.getInstance().getState().getCurrentState() != 9
					&& XConfiguration.getInstance().getState().getCurrentState() != 10)
				return false;
		}

		if (id == 5 && XConfiguration.getInstance().getState()
				.getCurrentState() != 4)
			return false;

		if (id == 6 && XConfiguration.getInstance().getState()
				.getCurrentState() != 5)
			return false;

		if (id == 7 && XConfiguration.getInstance().getState()
				.getCurrentState() != 2 && XConfiguration.getInstance().getState()
				.getCurrentState() != 4 && XConfiguration.getInstance().getState()
				.getCurrentState() != 5 && XConfiguration.getInstance().getState()
				.getCurrentState() != 6 && XConfiguration.getInstance().getState()
				.getCurrentState() != 10 && XConfiguration.getInstance().getState()
				.getCurrentState() != 3)
			return false;

		if (id == 9 && XConfiguration.getInstance().getState()
				.getCurrentState() != 7 && XConfiguration.getInstance().getState()
				.getCurrentState() != 5 && XConfiguration.getInstance().getState()
				.getCurrentState() != 6 && XConfiguration.getInstance().getState()
				.getCurrentState() != 10 && XConfiguration.getInstance().getState()
				.getCurrentState() != 2 && XConfiguration.getInstance().getState()
				.getCurrentState() != 3)
			return false;

		// --------------------------------

		StateChangeParams dp = new StateChangeParams();
		dp.newStateId = id;

		// dismissParam is 0 only when leaving state 9 and 2 in every other case.
		if (XConfiguration.getInstance().getState().getCurrentState() != 9)
			dp.dismissParam = 2;
		else
			dp.dismissParam = 0;

		// переход 4 -> 5 передает время прибытия
		if (id == 5 && XConfiguration.getInstance().getState()
				.getCurrentState() == 4) {
			// The stored arrival time is moved into the parameters and zeroed, so it is reported
			// only once for the 4→5 change.
			dp.arriveTime = ((StateTaxi) XConfiguration.getInstance().getState()).arriveTime;
			((StateTaxi) XConfiguration.getInstance().getState()).arriveTime = 0;
		}

		// для состояния 2 требуется GPS
		if (dp.newStateId == 2) {
			// Moving to 2 does not go through AVLCommandProcessor; it sends an "rstate,2" request
			// with a track string, and the local state is left unchanged here.
			if (NavigationService.isLocationAvailable()) {
				((StateTaxi) XConfiguration.getInstance().getState()).qPosition = null;
				if (NavigationService.isLocationAvailable()) {
					String sTrackStr = AVLCommandProcessor.getTracking(2, 0.0d);

					StringBuffer command = new StringBuffer();
					command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
							.append(",rstate,2");

					sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
							XConfiguration.getInstance().getState().getIteration(), command.toString(), sTrackStr));

					if (UI_UPDATE_LISTENER != null && appContext != null)
						UI_UPDATE_LISTENER.showNotification(appContext.getString(R.string.message_text_rstate_sent));

					// True means only that the request was handed to sendData, not that the server
					// switched the state.
					return true;
				} else {
					if (UI_UPDATE_LISTENER != null && appContext != null)
						UI_UPDATE_LISTENER.showNotification(
								appContext.getString(R.string.message_text_rstate_gps_not_available));
					return false;
				}
			} else {
				if (UI_UPDATE_LISTENER != null && appContext != null)
					UI_UPDATE_LISTENER.showNotification(
							appContext.getString(R.string.message_text_rstate_gps_not_available));
				return false;
			}
		} else {
			// For every other id the result is whatever AVLCommandProcessor returns for the
			// change.
			return AVLCommandProcessor.processCommand(dp);
		}
	}

	/**
	 * Builds "$STATE:<UID>,<seq>,50,50,<lat>,<lon>,<controller id>,<level>,<type>"; without a
	 * location fix the coordinates are written as "0,0".
	 */
	public static void processBluetoothControllerStateChange(String sLevel, String sRestype) {
		StringBuffer tmpCmd = new StringBuffer();
		short seq = XConfiguration.getInstance().getCurrentSequence();

		tmpCmd.append("$STATE:").append(CompanyInfo.getCompany().getUID()).append(',').append(seq).append(",50,50,");

		XGeoPoint gp = NavigationService.getData();

		if (gp != null) {
			tmpCmd.append(gp.latitude).append(',').append(gp.longitude).append(',');
		} else {
			tmpCmd.append("0,0,");
		}

		tmpCmd.append(((StateTaxi) XConfiguration.getInstance().getState()).btCtrlId).append(',').append(sLevel).append(',')
				.append(sRestype);

		// сохраняем команду
		XTrackManager.getInstance().saveCommand(Short.toString(seq), tmpCmd.toString());

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), tmpCmd.toString(), ""));
	}

	private void launchSwitchToNotReady() {
		Intent actIntent = new Intent(this, SwitchToNotReadyActivity.class);
		startActivity(actIntent);
	}

	/**
	 * Разбудить основной активити
	 */
	public static void wakeUpXTAXI() {
		XLogger.getInstance().w(TAG, "WAKE UP XTAXI", true);

		Intent intent = new Intent(appContext, XXXTaxiActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}

	/**
	 * Отправить сообщение
	 *
	 * @param chat
	 */
	public static void sendChatMessage(String chat) {
		// The text is Base64-encoded from the platform default charset; the Base64 alphabet has no
		// commas, so the text cannot split the comma-separated fields.
		StringBuffer command = new StringBuffer();

		command.append("$TMSG=").append(CompanyInfo.getCompany().getUID())
				.append(",chat,")
				.append(Base64.encodeBytes(chat.getBytes()));

		sendData(XCommand.makeComplexMessage(XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(), command.toString(), ""));
	}
}

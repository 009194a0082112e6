/*
 * Builds the comma-separated text commands a taxi device sends to the server: state changes, card
 * checks and GPS tracking reports. It also replays stored commands when the server asks for ranges
 * of sequence numbers. processCommand dispatches on the command id, and only for taxi companies.
 * The handlers read and update the shared state held by XConfiguration and its StateTaxi, stamp
 * each command with the current sequence, save it in XTrackManager under that sequence, and send
 * it through TaxiCommandManager or CommandManager. Those saved copies are what getStoredCommands
 * looks up later, so any command can be resent by its sequence number.
 */
package belmeria.network;

import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import belmeria.navigation.NavigationService;
import belmeria.navigation.XGeoPoint;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.CheckCardCommandParams;
import belmeria.utils.CommandParams;
import belmeria.utils.ComplexRange;
import belmeria.utils.InternalTrackingParams;
import belmeria.utils.Range;
import belmeria.utils.SimpleRange;
import belmeria.utils.StateChangeParams;
import belmeria.utils.SyncCmdCommandParams;
import belmeria.utils.XTrackManager;

public class AVLCommandProcessor {
	private static final String TAG = "AVL";
	public static final int REPORT_ID_TRACKING = 2;
	public static final int REPORT_ID_STATE_CHANGE = 21;

	/**
	 * Returns false without doing anything for a company that is not a taxi company; otherwise
	 * returns whatever processCommandForXTaxi returns.
	 */
	public static boolean processCommand(CommandParams params) {
		boolean ret = false;
		if (CompanyInfo.getCompany().isTaxiCompany() == true) {
			ret = processCommandForXTaxi(params);
		}
		return ret;
	}


	/**
	 * Builds the $STATE command from the old state and the state the caller has already set, saves
	 * it under the current sequence and returns it. For example, old state 4 and new state 5 with
	 * arriveTime 7 give "$STATE:<uid>,<seq>,4,5,7".
	 */
	private static String changeStateForXTaxi(byte oldState, StateChangeParams p) {
		short currentSequence = XConfiguration.getInstance().getCurrentSequence();

		StringBuffer stateCommand = new StringBuffer();
		stateCommand.append("$STATE:");
		stateCommand.append(CompanyInfo.getCompany().getUID()).append(',');
		stateCommand.append(currentSequence).append(',');
		stateCommand.append(oldState).append(',');
		// The caller sets the new state before calling, so this field holds the new state.
		stateCommand.append(XConfiguration.getInstance().getState().getCurrentState());

		// The branches are tried in order. A move from 9 to 3 with a nonzero dismissParam
		// therefore takes the second branch and carries no payment fields.
		if (p.newStateId == 5) {
			stateCommand.append(',').append(p.arriveTime);

		} else if ((p.newStateId == 3 || p.newStateId == 2)
				&& XConfiguration.getInstance().getState().getCurrentState() != 9
				&& p.dismissParam != 0) {
			stateCommand.append(',').append(p.dismissParam);

		} else if (p.newStateId == 3
				&& oldState == 9) {
			if (p.withCard) {
				stateCommand.append(",dc,");
			} else {
				stateCommand.append(",d,");
			}

			// The same instant is written twice as hour and minute, so at 14:05 this adds
			// "14,05,14,05,".
			Date dateEnd = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("HH,mm,",
					Locale.getDefault());

			stateCommand.append(formatter.format(dateEnd));
			stateCommand.append(formatter.format(dateEnd));

			stateCommand
					.append(((StateTaxi) XConfiguration.getInstance().getState()).checkNumber);
			stateCommand.append(",1,1,1,");// зоны
			stateCommand.append("0,");// скидка
			if (p.withCard) {
				stateCommand.append("1,");// карта->наличный
			} else {
				stateCommand.append("0,");// карта->наличный
			}
			stateCommand.append("0,");// клиент
			if(p.withCard){
				// This rounds to the nearest hundredth, so 12.30 gives 1230.
				stateCommand.append(Math.round(p.sum*100)).append(',');
			}else{
				stateCommand.append("0,");
			}
			// The card number field appears only for card payments, so cash and card commands have
			// different field counts.
			if (p.withCard) {
				stateCommand.append(p.cardNumber).append(',');
			}
			// Multiplying milliseconds by 0.001 and casting to long gives whole seconds,
			// truncated, so 5999 ms becomes 5.
			long date_end_msec = (long)((new Date()).getTime()*0.001);
			stateCommand.append(date_end_msec);
			if(p.withCard){
				stateCommand.append(',');
				stateCommand.append(p.distanceKm);
			}
		}

		// The key is the sequence as a string, the same key getStoredCommand looks up during a
		// resync.
		XTrackManager.getInstance().saveCommand(Short.toString(currentSequence), stateCommand.toString());
		return stateCommand.toString();
	}

	/**
	 * Handles one command by its id. Returns false only when tracking cannot be sent or the
	 * requested state is already current; ids not listed fall through and return true.
	 */
	public static boolean processCommandForXTaxi(CommandParams params) {
		String stateCommand = "";
		String trackingCommand = "";

		switch (params.commandId) {
			case 9: {
					InternalTrackingParams ip = (InternalTrackingParams) params;
					if (NavigationService.isLocationAvailable()) {
						// sendTracking also returns false when NavigationService has no fix to
						// read.
						return sendTracking(REPORT_ID_TRACKING, ip.distance);
					} else {
						return false;
					}
				}
			// Sets the state without building, saving or sending any command.
			case 6: {
					StateChangeParams p = (StateChangeParams) params;
					if (p.newStateId == XConfiguration.getInstance().getState().getCurrentState()) {
						return false;
					}
					XConfiguration.getInstance().getState().setState(p.newStateId);
				}
				break;
			// Full state change: copies the payment data, resets it, sets the new state, then
			// builds and sends the state command together with a tracking report.
			case 10: {
					StateChangeParams p = (StateChangeParams) params;
					if (p.newStateId == XConfiguration.getInstance().getState().getCurrentState()) {
						return false;
					}

					// === Сбрасываем координаты, если новое состояние не 2 ===
					if (p.newStateId != 2) {
						((StateTaxi) XConfiguration.getInstance().getState()).qPosition = null;
					}

					// Read before setState so the command can report the state being left.
					byte oldState = XConfiguration.getInstance().getState().getCurrentState();

					// === При переходе из состояния 9 в 3 собираем данные об оплате ===
					if (oldState == 9
							&& p.newStateId == 3) {
						// These are copied into p before the reset below, which would otherwise
						// wipe the card, sum and distance that the payment fields need.
						p.withCard = ((StateTaxi) XConfiguration.getInstance().getState()).withCard;
						p.cardNumber = ((StateTaxi) XConfiguration.getInstance().getState()).cardNumber;
						p.sum = ((StateTaxi) XConfiguration.getInstance().getState()).moneySumm;
						p.distanceKm = ((StateTaxi) XConfiguration.getInstance().getState()).distanceKm;
					}

					// reset
					((StateTaxi) XConfiguration.getInstance().getState()).withCard = false;
					((StateTaxi) XConfiguration.getInstance().getState()).cardNumber = "";
					((StateTaxi) XConfiguration.getInstance().getState()).moneySumm = 0.0d;

					// === Set state ===
					XConfiguration.getInstance().getState().setState(p.newStateId);
					((StateTaxi) XConfiguration.getInstance().getState()).distanceKm = 0.0d;

					// Each entry into state 2 increments the iteration, which the sync thread in
					// ConnectionManager puts into simple sync packets.
					if (XConfiguration.getInstance().getState().getCurrentState() == 2) {
						XConfiguration.getInstance().getState().incrementIteration();
					}

					stateCommand = changeStateForXTaxi(oldState, p);

					// Without a location the tracking part stays an empty string, and only the
					// state command is sent.
					if (NavigationService.isLocationAvailable()) {
						trackingCommand = getTracking(REPORT_ID_STATE_CHANGE, 0);
					}

					//==== Print logs ===
					Log.w(TAG, "Cmd: " + stateCommand);

					//=== Send to server ===
					TaxiCommandManager.sendDataToServer(stateCommand, trackingCommand);

					return true;
				}

			// Sends a card check as a $STATE command whose old and new state fields are both 9. It
			// stores the card and sum in StateTaxi so the later move from 9 to 3 can report the
			// payment.
			case 11: {
					CheckCardCommandParams p = (CheckCardCommandParams) params;
					short currentSequence = XConfiguration.getInstance().getCurrentSequence();

					StringBuffer cardCommand = new StringBuffer();
					cardCommand.append("$STATE:");
					cardCommand.append(CompanyInfo.getCompany().getUID()).append(',');
					cardCommand.append(currentSequence).append(',');
					cardCommand.append(9).append(',');
					cardCommand.append(9).append(',');

					cardCommand.append(p.cardNumber).append(",");
					cardCommand.append(p.summ);

					((StateTaxi) XConfiguration.getInstance().getState()).withCard =true;
					((StateTaxi) XConfiguration.getInstance().getState()).cardNumber =p.cardNumber;
					((StateTaxi) XConfiguration.getInstance().getState()).moneySumm = Double.parseDouble(p.summ);

					// If p.summ is not a number, parseDouble throws before this line. withCard and
					// cardNumber are then already set, but nothing is saved or sent.
					XTrackManager.getInstance().saveCommand(Short.toString(currentSequence), cardCommand.toString());

					if (NavigationService.isLocationAvailable()) {
						trackingCommand = getTracking(REPORT_ID_STATE_CHANGE, 0);
					}

					TaxiCommandManager.sendDataToServer(cardCommand.toString(), trackingCommand);
				}
				break;

			case 2: {
				SyncCmdCommandParams param = (SyncCmdCommandParams) params;
				getStoredCommands(param.rangeList);
			}
			break;
		}

		return true;
	}

	/**
	 * Builds a tracking report from the latest fix, logs it, saves it under the current sequence
	 * and sends it with an empty second part. Returns false only when there is no fix.
	 */
	private static boolean sendTracking(int reportID, double distance) {
		boolean ret = true;

		XGeoPoint qGP = NavigationService.getData();
		if (qGP == null) {
			return false;
		}

		short currentSequence = XConfiguration.getInstance().getCurrentSequence();

		StringBuilder command = new StringBuilder();
		command.append(CompanyInfo.getCompany().getUID()).append(',');
		command.append(qGP.obtainTime).append(',');
		command.append(qGP.longitude).append(',');
		command.append(qGP.latitude).append(',');
		// Speed, heading and altitude are truncated to whole numbers, so 12.9 becomes 12.
		command.append((int) qGP.speed).append(',');
		command.append((int) qGP.heading).append(',');
		command.append((int) qGP.altitude).append(',');
		command.append(qGP.satelites).append(',');
		command.append(reportID).append(',');
		command.append(XConfiguration.getInstance().getState().getCurrentState()).append(",");
		command.append("1,");
		command.append((int) distance).append(',');
		command.append(currentSequence).append(',');

		GsmCellLocation qLocation = NavigationService.getCellLocation();
		// With no cell location the cell id is left out but the comma stays, so the field count
		// does not change.
		if (qLocation != null) {
			command.append(qLocation.getCid());
		}
		command.append(',');
		command.append(NavigationService.getSignalStrength());

		//==== Print logs ===
		Log.w(TAG, "Cmd: " + command.toString());
		
		//=== save command ===
		XTrackManager.getInstance().saveCommand(Short.toString(currentSequence), command.toString());
		
		//=== Send to server ===
		CommandManager.sendDataToServer(command.toString(), "");

		return ret;
	}

	/**
	 * Uses the same field layout as sendTracking, but only saves the report and returns it for the
	 * caller to send. Returns an empty string when there is no fix.
	 */
	public static String getTracking(int reportID, double distance) {
		XGeoPoint qGP = NavigationService.getData();
		if (qGP == null) {
			return "";
		}

		short currentSequence = XConfiguration.getInstance().getCurrentSequence();

		StringBuilder trackingCommand = new StringBuilder();
		trackingCommand.append(CompanyInfo.getCompany().getUID()).append(',');
		trackingCommand.append(qGP.obtainTime).append(',');
		trackingCommand.append(qGP.longitude).append(',');
		trackingCommand.append(qGP.latitude).append(',');
		trackingCommand.append((int) qGP.speed).append(',');
		trackingCommand.append((int) qGP.heading).append(',');
		trackingCommand.append((int) qGP.altitude).append(',');
		trackingCommand.append(qGP.satelites).append(',');
		trackingCommand.append(reportID).append(',');
		trackingCommand.append(XConfiguration.getInstance().getState().getCurrentState()).append(",");
		trackingCommand.append("1,");
		trackingCommand.append((int) distance).append(',');
		trackingCommand.append(currentSequence).append(',');

		GsmCellLocation qLocation = NavigationService.getCellLocation();
		if (qLocation != null) {
			trackingCommand.append(qLocation.getCid());
		}
		trackingCommand.append(',');
		trackingCommand.append(NavigationService.getSignalStrength());

		XTrackManager.getInstance().saveCommand(Short.toString(currentSequence), trackingCommand.toString());
		return trackingCommand.toString();
	}

	/**
	 * Builds a report in the getTracking layout with zeros for time, position, motion, satellites
	 * and distance. It is neither saved nor sent here.
	 */
	public static String getEmptyTracking(int reportID) {
		StringBuilder emptyTracking = new StringBuilder();
		emptyTracking.append(CompanyInfo.getCompany().getUID()).append(',');
		emptyTracking.append("0,"); // timestamp
		emptyTracking.append("0,"); // longitude
		emptyTracking.append("0,"); // latitude
		emptyTracking.append("0,"); // speed
		emptyTracking.append("0,"); // heading
		emptyTracking.append("0,"); // altitude
		emptyTracking.append("0,"); // satellites
		emptyTracking.append(reportID).append(',');
		emptyTracking.append(XConfiguration.getInstance().getState().getCurrentState()).append(",");
		emptyTracking.append("1,");
		emptyTracking.append("0,"); // distance
		emptyTracking.append(XConfiguration.getInstance().getCurrentSequence()).append(',');

		GsmCellLocation qLocation = NavigationService.getCellLocation();
		if (qLocation != null) {
			emptyTracking.append(qLocation.getCid());
		}
		emptyTracking.append(',');
		emptyTracking.append(81);
		return emptyTracking.toString();
	}

	/**
	 * Type 1 ranges are gathered into one batch that is sent at the end. Each type 2 range is sent
	 * at once as its own batch, and every batch ends with "$OK:SYNCCMD". Any other type returns
	 * false at once, and the type 1 commands gathered so far are not sent.
	 */
	private static boolean getStoredCommands(List<Range> rangeList) {
		List<String> commands = new ArrayList<String>();
		int i;
		for (i = 0; i < rangeList.size(); i++) {
			Range s = rangeList.get(i);

			if (s.rangeType == 1) {
				String cmd = getStoredCommand(((SimpleRange) s).index);
				commands.add(cmd);
			} else if (s.rangeType == 2) {
				ComplexRange cr = (ComplexRange) s;
				List<String> oneRangeCommands = new ArrayList<String>();
				int j;
				// The counter is an int, so an end of Short.MAX_VALUE still ends the loop.
				for (j = (short) cr.start; j <= cr.end; j++) {
					String cmd = getStoredCommand((short) j);
					oneRangeCommands.add(cmd);
				}
				// A range whose start is above its end still sends a batch holding only this
				// marker.
				oneRangeCommands.add("$OK:SYNCCMD");
				CommandManager.sendDataToServer(oneRangeCommands);
				continue;
			} else {
				return false;
			}
		}

		// With no type 1 ranges nothing more is sent, not even the marker.
		if (commands.size() != 0) {
			commands.add("$OK:SYNCCMD");
			CommandManager.sendDataToServer(commands);
		}
		return true;
	}

	/**
	 * A sequence with no saved command becomes a not-found line such as "$SYNCCMD:NOTFOUND=42", so
	 * the server still gets an answer for that number.
	 */
	private static String getStoredCommand(short seq) {
		String key = Short.toString(seq);
		String command = "";
		if (!XTrackManager.getInstance().getCache().containsKey(key)) {
			command += ("$SYNCCMD:NOTFOUND" + '=' + key);
			return command;
		}
		String recordForSequence = XTrackManager.getInstance().getRecordForSequence(key);
		return recordForSequence;
	}
}

/*
 * Serializable holder of one driver shift's data: balance, tariffs and tariff switches, shift id,
 * unaccepted shift counts, driver and car details, VAT and a brand id. It has no behavior and all
 * its fields are public.
 */
package lorbetro.utils;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.tariffswitcher.structures.TariffSwitches;

public class DriverShiftInfo implements Serializable{

	public double balance;
	
	public ArrayList<TariffDataJson> tariffs;
	public TariffSwitches tariffSwitches;
	
	public String shiftId;
	public long unacceptedShifts;
	public long unacceptedBankShifts;
	public String regCode;
	public String driverName;
	public String driverNum;
	public String license;
	public String car;
	public String vat;
	
	public long brandId;
	
	/**
	 * A fixed value lets saved instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = -3868079558644625200L;
	
}

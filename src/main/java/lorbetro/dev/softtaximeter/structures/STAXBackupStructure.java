/*
 * Holds a snapshot of the soft meter's trip: the client discount, current tariff, status byte,
 * fare, distance, extra, tips and boarding amounts, trip start and last registration times,
 * per-tariff trip totals, two flag bytes, receipt numbers, and switches for distance checking and
 * manual tariff changes. Each field has an explicit Gson key and the class also implements
 * Serializable, so the same object can go through either Gson or Java serialization.
 */
package lorbetro.dev.softtaximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import lorbetro.dev.taximeter.structures.TariffDataJson;

public class STAXBackupStructure implements Serializable {

	/**
	 * Changing this value makes Java deserialization reject previously serialized instances.
	 */
	private static final long serialVersionUID = -5437781541216351585L;

	@SerializedName("DISCOUNT_ID")
	public long DISCOUNT_ID;

	@SerializedName("CLIENT_DISCOUNT")
	public double CLIENT_DISCOUNT;

	@SerializedName("DISCOUNT_CARD")
	public String DISCOUNT_CARD;

	@SerializedName("currentTariff")
	public TariffDataJson currentTariff;

	@SerializedName("state")
	public byte state;

	@SerializedName("fare")
	public double fare;

	@SerializedName("distance")
	public double distance;

	@SerializedName("extra")
	public double extra;

	@SerializedName("tips")
	public double tips;

	@SerializedName("boarding")
	public double boarding;

	@SerializedName("tripStart")
	public Date tripStart;

	@SerializedName("lastRegTime")
	public Date lastRegTime;

	@SerializedName("currentTripData")
	public TripData currentTripData;

	@SerializedName("FLAG1")
	public byte FLAG1;

	@SerializedName("FLAG2")
	public byte FLAG2;

	@SerializedName("receiptNumber")
	public int receiptNumber;

	@SerializedName("manualReceiptNumber")
	public int manualReceiptNumber;

	@SerializedName("isDistanceCheckRequired")
	public boolean isDistanceCheckRequired;

	@SerializedName("manualTariffSwitchDisabled")
	public boolean manualTariffSwitchDisabled;

	@SerializedName("fareStepped")
	public double fareStepped;
}

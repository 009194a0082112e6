/*
 * Running time and distance totals for one tariff within a trip; the increment methods add to
 * them, and toString labels the distance as km.
 */
package lorbetro.dev.softtaximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class TripTariffData implements Serializable {

	private static final long serialVersionUID = -8657845674403420836L;

	@SerializedName("tariffName")
	public String tariffName;

	@SerializedName("sec")
	public long sec = 0;

	@SerializedName("m")
	public double m = 0;

	public void incrementTime(long sec) {
		this.sec += sec;
	}

	public void incrementDistance(double m) {
		this.m += m;
	}

	@Override
	public String toString() {
		String rv = String.format(Locale.US, "T=%s, sec=%d, km=%f", tariffName, sec, m);
		return rv;
	}
}

/*
 * Gson-mapped, serializable container that pairs a list of TariffSwitch rules with a list of
 * MapZone entries, read from the SWITCHES and ZONES keys.
 */
package lorbetro.tariffswitcher.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.zones.MapZone;

public class TariffSwitches implements Serializable {

	private static final long serialVersionUID = -6332003198137982667L;
	@SerializedName("SWITCHES")
	public ArrayList<TariffSwitch> SWITCHES;
	@SerializedName("ZONES")
	public ArrayList<MapZone> ZONES;

}

/*
 * Gson-mapped record of one step-change rule: a move from STEP_FROM to STEP_TO, with distance,
 * time and zone conditions and a CODE.
 */
package lorbetro.tariffswitcher.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TariffSwitch implements Serializable {

	private static final long serialVersionUID = 5119682003878024811L;
	@SerializedName("STEP_FROM")
	public String STEP_FROM;
	@SerializedName("STEP_TO")
	public String STEP_TO;
	/**
	 * These fields are boxed so a condition the JSON leaves out stays null under Gson, while the
	 * primitive CODE becomes 0.
	 */
	@SerializedName("COND_DIST")
	public Integer COND_DIST;
	@SerializedName("COND_TIME")
	public Integer COND_TIME;
	@SerializedName("COND_ZONE")
	public ArrayList<Integer> COND_ZONE;
	@SerializedName("CODE")
	public int CODE;

}

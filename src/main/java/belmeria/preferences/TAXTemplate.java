/*
 * Serializable id and version pair that Gson reads from the JSON keys ID and TAXV.
 */
package belmeria.preferences;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TAXTemplate implements Serializable
{
	private static final long serialVersionUID = 2063443374953039156L;
	@SerializedName("ID")
	public String id;
	@SerializedName("TAXV")
	public String ver;
}

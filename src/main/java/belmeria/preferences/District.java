/*
 * Serializable id and name pair that Gson fills from the JSON keys ID and NAME.
 */
package belmeria.preferences;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class District implements Serializable
{
	private static final long serialVersionUID = -4374296160203761860L;
	@SerializedName("ID")
	public int id;
	@SerializedName("NAME")
	public String name;
	
	public District(int id, String name) 
	{
		this.id = id;
		this.name = name;
	}
}

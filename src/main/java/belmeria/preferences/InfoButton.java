/*
 * Serializable button record whose fields Gson fills from upper-case JSON keys; getIconPath builds
 * the local icon file path from the two icon fields.
 */
package belmeria.preferences;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.utils.AppPaths;

public class InfoButton implements Serializable
{
	private static final long serialVersionUID = -6555252608779665836L;
	@SerializedName("ID")
	public String id;
	@SerializedName("NAME")
	public String name;
	@SerializedName("LINK")
	public String link;
	@SerializedName("ICV")
	public String icv;
	@SerializedName("ICID")
	public String icid;
	
	public InfoButton(String id, String name, String link, String icv, String icid) 
	{
		this.id = id;
		this.name = name;
		this.link = link;
		this.icv = icv;
		this.icid = icid;
	}
	
	public String getIconPath()
	{
		// For example, icid "7" and icv "3" give the app data directory followed by
		// xmain/ic/7/7_3.png.
		return AppPaths.getAppDataDir() + "xmain/ic/" + icid + "/" + icid + "_" + icv + ".png";
	}
}

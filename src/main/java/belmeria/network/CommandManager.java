/*
 * Routes sending and parsing to TaxiCommandManager for taxi companies. For any other company the
 * sends do nothing and parse returns an empty string.
 */
package belmeria.network;

import java.util.List;

import belmeria.preferences.CompanyInfo;

public class CommandManager {
	
	public  static void sendDataToServer(String stateCommand, String trackingCommand) {
		if(CompanyInfo.getCompany().isTaxiCompany()){
			TaxiCommandManager.sendDataToServer(stateCommand, trackingCommand);
		}
    }
	
	public static void sendDataToServer(List<String> commands){
		if(CompanyInfo.getCompany().isTaxiCompany()){
			TaxiCommandManager.sendDataToServer(commands);
		}
	}
	
	public static String parse(byte[] bs){
		if(CompanyInfo.getCompany().isTaxiCompany()){
			return TaxiCommandManager.parse(bs);
		}else{
			return "";
		}
	}
}

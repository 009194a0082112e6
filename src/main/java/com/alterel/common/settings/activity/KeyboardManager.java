/*
 * Holds one shared HexKeyboard reference, which stays null until setHexKeyboard is called.
 */
package com.alterel.common.settings.activity;

public class KeyboardManager {
	private HexKeyboard hexKeyboard;
	
	public HexKeyboard getHexKeyboard() {
		return hexKeyboard;
	}
	
	public void setHexKeyboard(HexKeyboard hexKeyboard) {
		this.hexKeyboard = hexKeyboard;
	}
}

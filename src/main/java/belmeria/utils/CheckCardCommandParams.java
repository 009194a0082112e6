/*
 * Parameters for the internal check-card command, carrying the card number and sum as strings.
 */
package belmeria.utils;

public class CheckCardCommandParams extends CommandParams {

	public String cardNumber = "";
	public String summ = "";

	public CheckCardCommandParams(){
		commandId = CommandParams.INTERNAL_COMMAND_CHECK_CARD;
		summ = "";
		cardNumber = "";
	}
}

/*
 * Serializable holder for the text results of a transaction. Every field starts as an empty
 * string, so none is null unless assigned.
 */
package lorbetro.dev.taximeter.commands;

import java.io.Serializable;

public class TransactionResult implements Serializable
{
	private static final long serialVersionUID = 8680967714834496166L;
	
	public String trPaycheck = "";
	public String trPaycheckCopy = "";
	public String transactionId = "";
	public String creditCard = "";
	public String errMsg = "";
	public String trPchNum = "";
	public String trTermNum = "";
	
	public TransactionResult()
	{
		
	}
}

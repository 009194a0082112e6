/*
 * Reply holding two string lists, OPERATORS and CARS; it sets no CMD itself, so CMD stays 0 unless
 * assigned.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;
import java.util.ArrayList;

public class GetAddresseesResponse extends ChatMessage implements Serializable{
	private static final long serialVersionUID = 3039027945293887950L;
	public ArrayList<String> OPERATORS;
	public ArrayList<String> CARS;
}

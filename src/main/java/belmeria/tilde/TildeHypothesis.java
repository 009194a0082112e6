/*
 * Holds the recognized text of one recognition hypothesis in utterance.
 */
package belmeria.tilde;

public class TildeHypothesis {
	public String utterance;
}

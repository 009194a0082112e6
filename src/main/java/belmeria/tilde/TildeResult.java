/*
 * Serializable result holding a status code, a request id and the list of hypotheses.
 */
package belmeria.tilde;

import java.io.Serializable;
import java.util.ArrayList;

public class TildeResult implements Serializable {
	private static final long serialVersionUID = 6262436708319017639L;
	
	public int status;
	public String request_id;
	public ArrayList<TildeHypothesis> hypotheses;
}

package lv.welronor.ecremv.lib.base.messages;

/**
 * Abstract message class. Contains message Id constants.
 *
 */
public abstract class AbstractMessage {

	/** Separator between Entity Indication and Category Indication */
	public static byte HEADER_SEPARATOR = (byte) '.';
	
	/** Separator between fields */
	public static byte FIELD_SEPARATOR = (byte) 0x1C;
	
    public enum Id {
        /** Message ID for registration message between ECR and POS */
        REG("REG"),

        /** Message ID for purchase message between ECR and POS */
        PUR("PUR"),
        
        /** Message ID for void message between ECR and POS */
        VOI("VOI"),

        /**
         * The only identifier here with no descriptive comment; its meaning is not stated in this
         * file.
         */
        STL("STL"),

        /** Message ID for refund message between ECR and POS */
        REF("REF"),

        /** Message ID for balance message between ECR and POS */
        BAL("BAL"),
        
        /** Message ID for authorisation message between ECR and POS */
        AUT("AUT"),

        /** Message ID for completion message between ECR and POS */
        CMP("CMP"),
        
        /** Message ID for cashout message between ECR and POS */
        CSH("CSH"),

        /** Message ID for credit message between ECR and POS */
        CRE("CRE"),
        
        /** Message ID for void authorisation message between ECR and POS */
        VAU("VAU"),
        
        /** Message ID for verification message between ECR and POS */
        VER("VER"),
        
        /** Message ID for journal message between ECR and POS */
        JRN("JRN"),
        
        /** Message ID for initialization message between ECR and POS */
        INI("INI"),
        
        /** Message ID for function message between ECR and POS */
        FUN("FUN"),
        
        /** Message ID for adjust message between ECR and POS */
        ADJ("ADJ"),
        
        /** Message ID for revert message between ECR and POS */
        REV("REV");
        

		private String idString;
		
        Id(String idString){
        	this.idString = idString;
        }
        
      /**
       * Compares against the three-letter code string, and returns false for null rather than
       * throwing.
       */
      public boolean equalsName(String otherName) {
          return (otherName != null) && (idString.equals(otherName));
      }
      
      @Override
      public String toString() {
         return this.idString;
      }
      
      /**
       * Checks the enum constant name, not idString; both are identical for every constant, so
       * keep them equal when adding one.
       */
      public static boolean contains(String name) {
          for (Id id : Id.values()) {
              if (id.name().equals(name)) {
                  return true;
              }
          }
          return false;
      }
      
    };
    
    
    /**
     * The type string is written right after the id in the header, so its length counts toward the
     * header length.
     */
    public abstract String getType();
    
    private final Id id;
	
	public AbstractMessage(Id id){
		this.id = id;
	}

	public Id getId(){
		return this.id;
	}
}

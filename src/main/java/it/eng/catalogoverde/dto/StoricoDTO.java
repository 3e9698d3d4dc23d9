/*
 * Serializable record of one stored visit: a visit id, a start position snapshot, an end position
 * snapshot, and the domanda it belongs to, with its azienda and settore. The nested types are
 * non-static inner classes, so each instance is bound to an enclosing object.
 */
package it.eng.catalogoverde.dto;

import java.io.Serializable;

public class StoricoDTO implements Serializable {

	public Long idVisita;
	
	public inizio inizio;
	
	public fine fine;
	
	public domanda domanda;
	
    /**
     * Application details reached through the domanda field, with azienda and settore as further
     * inner classes.
     */
    public class domanda {
        public String idDomandaEsterna;
        public azienda azienda;
        public settore settore;
        public String display;

        public class azienda {
            public String cuaa;
            public String ragioneSociale;
        }

        public class settore {
            public String descr;
            public String descrBreve;
        }
    }
    
    /**
     * Start position snapshot whose fields are boxed, so each one can be null; its three times are
     * Long values, unlike the String timestamps in VisiteDTO.
     */
    public class inizio {
    	public Integer altitudine;
    	
    	public Double latitudine;
    	
    	public Double longitudine;
    	
    	public Float precisione;
    	
    	public String provider;
    	
    	public Integer numeroSatelliti;
    	
    	public Long tInvio;
    	
    	public Long tUfficiale;
    	
    	public Long tGeolocation;

    }

    /**
     * Has the same fields as inizio but is a separate type, used for the end position.
     */
    public class fine {
    	public Integer altitudine;
    	
    	public Double latitudine;
    	
    	public Double longitudine;
    	
    	public Float precisione;
    	
    	public String provider;
    	
    	public Integer numeroSatelliti;
    	
    	public Long tInvio;
    	
    	public Long tUfficiale;
    	
    	public Long tGeolocation;
    }
	
}

package it.eng.catalogoverde.util;

/**
 * Send states of a visit's position, each carrying the string code that stored states are compared
 * with.
 */
public enum StatoInvioGeoposizioneVisita {
    NON_INVIATO("0"),
    INVIATA_POST("1"),
    INVIATA_POST_CON_SUCCESSO("2"),
    INVIATO_POST_CON_ERRORI("3");

    StatoInvioGeoposizioneVisita(String s) {
        codice=s;
    }

    public String codice;
}

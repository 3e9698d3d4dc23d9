/*
 * Holds a row id and a key string; the id is set only by the two-argument constructor, and the key
 * also through setKey.
 */
package it.eng.catalogoverde.entity;

/**
 * Chiave pubblica salvata (cifrata) nella tabella Keytable.
 */
public class KeyCatalogoVerde {
	
	private long id;
	
	private String key;

	public KeyCatalogoVerde() {
		super();
	}

	public KeyCatalogoVerde(long id, String key) {
		super();
		this.id = id;
		this.key = key;
	}

	public long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}

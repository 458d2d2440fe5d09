package com.solteno;

/**
 * Plain holder for the one booking that DatabaseHandler.addStatus stores.
 */
public class Booking {

	/**
	 * All three fields are set only by the constructor; there are no setters.
	 */
	private String name;
	private String pass;
	private String status;

	public Booking(String name, String pass, String status) {
		this.name = name;
		this.pass = pass;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getPass() {
		return pass;
	}

	public String getStatus() {
		return status;
	}
}

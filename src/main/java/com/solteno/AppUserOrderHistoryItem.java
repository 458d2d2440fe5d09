/*
 * Holds one past order: street, status code, dispatch time, fare and unit code. The public fields
 * and the getters and setters give the same values.
 */
package com.solteno;

import java.util.Date;

public class AppUserOrderHistoryItem {
	
	public String Street;
	public int Status;
	public Date DispatchAt;
    /**
     * Fare is 0 until a caller sets it.
     */
    public double Fare = 0;
    public String UnitCode;

	public String getStreet() {
		return Street;
	}
	public void setStreet(String street) {
		Street = street;
	}

	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public Date getDispatchAt() {
		return DispatchAt;
	}
	public void setDispatchAt(Date dispatchAt) {
		DispatchAt = dispatchAt;
	}
	
	

}

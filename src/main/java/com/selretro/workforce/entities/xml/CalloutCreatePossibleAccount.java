package com.selretro.workforce.entities.xml;

/**
 * One site the back office offers when a callout's address did not match: its address as shown
 * to the user and the account number sent back for it.
 */
public class CalloutCreatePossibleAccount
{
	/**
	 * There are no setters, so callers can only read these values.
	 */
	private String accountNo;

	private String address;

	public String getAccountNo()
	{
		return accountNo;
	}

	public String getAddress()
	{
		return address;
	}
}

package com.solbevia.remoteplus.android.server;

/** Server entry that logs in to the relay server with a username, a password and a serial number. */
public class ProxyServer extends ServerEntry {
	
	/**
	 * Unlike the inherited fields, these three start as null, not empty strings, when the
	 * no-argument constructor is used.
	 */
	private String	password;
	
	private String	serialNumber;
	
	private String	username;
	
	public ProxyServer()
	{
	}
	
	/**
	 * The inherited saved password stays empty here, so hasSavedPassword() returns false.
	 */
	public ProxyServer(String name, String username, String password, String serialNumber)
	{
		setName(name);
		this.username = username;
		this.password = password;
		this.serialNumber = serialNumber;
	}
	
	public ProxyServer(String name, String savedPassword, String username,
		String password, String serialNumber)
	{
		setName(name);
		setSavedPassword(savedPassword);
		this.username = username;
		this.password = password;
		this.serialNumber = serialNumber;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	
	public String getPassword()
	{
		return (password);
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public String getSerialNumber()
	{
		return (serialNumber);
	}
	
	public String getUsername()
	{
		return (username);
	}
}

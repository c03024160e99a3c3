package com.solbevia.remoteplus.android.server;

import app.storage.SettingsBase;

/** Server entry with the module's address and port number. */
public class DirectServer extends ServerEntry {
	
	private String	address		= "";
	
	/**
	 * The port is read from settings when the object is constructed. It is kept when the
	 * four-argument constructor gets a port string that is not a number.
	 */
	private int		port		= SettingsBase.getInt("default_port");
	
	public DirectServer()
	{
	}
	
	/**
	 * This form leaves the inherited saved password empty, so hasSavedPassword() returns false.
	 */
	public DirectServer(String name, String address, int port)
	{
		setName(name);
		this.address = address;
		this.port = port;
	}
	
	public DirectServer(String name, String savedPassword, String address, String port)
	{
		setName(name);
		setSavedPassword(savedPassword);
		this.address = address;
		try {
			this.port = Integer.parseInt(port);
		} catch (NumberFormatException nfe) {}
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public String getAddress()
	{
		return (address);
	}
	
	/** @return The port number of this server entry. */
	public int getPort()
	{
		return (port);
	}
}

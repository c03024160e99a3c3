package com.solbevia.remoteplus.android.server;

import app.storage.SettingsBase;

/** Server entry with a second address and a port number. */
public class DirectServer extends ServerEntry {
	
	private String	address2	= "";
	
	/**
	 * The port is read from settings when the object is constructed. It is kept when the
	 * four-argument constructor gets a port string that is not a number.
	 */
	private int		port		= SettingsBase.getInt("default_port");
	
	public DirectServer()
	{
	}
	
	/**
	 * This form stores the address as address2 and leaves the inherited address empty, so
	 * hasAddress() returns false.
	 */
	public DirectServer(String name, String address, int port)
	{
		setName(name);
		this.address2 = address;
		this.port = port;
	}
	
	public DirectServer(String name, String address, String address2, String port)
	{
		setName(name);
		setAddress(address);
		this.address2 = address2;
		try {
			this.port = Integer.parseInt(port);
		} catch (NumberFormatException nfe) {}
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public void setAddress2(String address)
	{
		this.address2 = address;
	}
	
	public String getAddress2()
	{
		return (address2);
	}
	
	/** @return The port number of this server entry. */
	public int getPort()
	{
		return (port);
	}
}

package com.solbevia.remoteplus.android.server;

/** Server entry holding a gateway, a path and a key. */
public class ProxyServer extends ServerEntry {
	
	/**
	 * Unlike the inherited fields, these three start as null, not empty strings, when the
	 * no-argument constructor is used.
	 */
	private String	path;
	
	private String	key;
	
	private String	gateway;
	
	public ProxyServer()
	{
	}
	
	/**
	 * The inherited address stays empty here, so hasAddress() returns false.
	 */
	public ProxyServer(String name, String address, String path, String key)
	{
		setName(name);
		this.gateway = address;
		this.path = path;
		this.key = key;
	}
	
	public ProxyServer(String name, String gateway, String scriptPath,
		String connectionKey, String cookieVal)
	{
		setName(name);
		setAddress(gateway);
		this.gateway = scriptPath;
		this.path = connectionKey;
		this.key = cookieVal;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	public String getPath()
	{
		return (path);
	}
	
	public void setGateway(String gateway)
	{
		this.gateway = gateway;
	}
	
	public String getKey()
	{
		return (key);
	}
	
	public String getGateway()
	{
		return (gateway);
	}
}

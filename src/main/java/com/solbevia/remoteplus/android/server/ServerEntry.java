package com.solbevia.remoteplus.android.server;

/**
 * Generic server representation, implemented in subclasses for various connection protocols.
 * 
 */
public abstract class ServerEntry implements Comparable<ServerEntry> {
	
	private String	name			= "";
	
	private String	previousName	= "";
	
	private String	savedPassword	= "";
	
	/**
	 * Entries are ordered by toString(), that is by name, using case-sensitive String order, so
	 * the registry's sorts list bookmarks alphabetically. A subclass that overrides toString()
	 * changes this order.
	 */
	@Override
	public int compareTo(ServerEntry other)
	{
		String who = toString();
		return who.compareTo(other.toString());
	}
	
	/** Return the name of this bookmark. */
	public String getName()
	{
		return (name);
	}
	
	/**
	 * Set the name of this bookmark, remembering the one it had before.
	 * 
	 * @param name
	 *					The name that will individualize this bookmark entry.
	 */
	public void setName(String name)
	{
		// Only one step of history is kept. Setting "A" then "B" leaves previousName "A", and a
		// third call drops "A".
		previousName = this.name;
		this.name = name;
	}
	
	/**
	 * Return the name this bookmark entry had until the most recent execution of {@link #setName(String)}.
	 * 
	 * @return The previous name assigned to this bookmark entry, or an empty string if the name has been set no more
	 *         than once.
	 */
	public String getPreviousName()
	{
		return (previousName);
	}
	
	public void setSavedPassword(String savedPassword)
	{
		this.savedPassword = savedPassword;
	}
	
	public String getSavedPassword()
	{
		return (savedPassword);
	}
	
	/** @return <code>True</code> if the saved password of this server entry is set and not empty. */
	public boolean hasSavedPassword()
	{
		if (savedPassword == null)
			return (false);
		
		return (savedPassword.length() > 0);
	}
	
	/** @return The name of this server entry, as visible in bookmark lists. */
	@Override
	public String toString()
	{
		return (name);
	}
}

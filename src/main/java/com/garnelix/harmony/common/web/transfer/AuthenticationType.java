package com.garnelix.harmony.common.web.transfer;

/**
 * An authentication type a proxy asks for ("Basic", "Digest" or "NTLM"),
 * with the realm of its challenge where it has one.
 */
public class AuthenticationType
{
	private String m_Type;

	private String m_Realm;

	/**
	 * @param i_Type
	 *            name of the authentication type
	 */
	public AuthenticationType( String i_Type )
	{
		// A null realm makes toString() return the type alone.
		this( i_Type, null );
	}

	/**
	 * @param i_Type
	 *            name of the authentication type
	 * @param i_Realm
	 *            realm of the proxy's challenge
	 */
	public AuthenticationType( String i_Type, String i_Realm )
	{
		m_Type = i_Type;
		m_Realm = i_Realm;
	}

	public String toString()
	{
		if( m_Realm == null )
		{
			return m_Type;
		}
		// The realm is not quoted: type "Basic" with realm "corp" gives "Basic realm=corp".
		return m_Type + " realm=" + m_Realm;
	}
}

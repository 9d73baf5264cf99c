package com.garnelix.harmony.oemdata.oemskin;

/**
 * A skin's identity is its lower-cased name, so equals and compareTo ignore the case given to the
 * constructor.
 */
public class Skin implements Comparable {
	/**
	 * Generic (default) skin.
	 */
	public static final Skin GENERIC_SKIN = new Skin("generic");

	private String m_SkinName;
	private String m_WebSkinName;

	/**
	 * Constructor
	 * 
	 * @param i_SkinName
	 */
	public Skin(String i_SkinName) {
		// A null name throws NullPointerException here.
		m_SkinName = i_SkinName.toLowerCase();
		m_WebSkinName = i_SkinName.toLowerCase();

		// This is the only skin name whose web skin name differs from its skin name.
		if ("logicool".equals(m_SkinName)) {
			// The web skin name of logicool is logitech
			m_WebSkinName = "logitech";
		}
	}

	/**
	 * Method getSkinName
	 * 
	 * @return String
	 */
	public String getSkinName() {
		return m_SkinName;
	}

	/**
	 * getFolderName
	 * 
	 * @return String
	 */
	public String getFolderName() {
		if (m_SkinName != null && m_SkinName.length() > 0) {
			// Example: "demo" becomes "Demo"; this is the folder name under the user's home.
			return Character.toUpperCase(m_SkinName.charAt(0)) + m_SkinName.substring(1);
		} else {
			return m_SkinName;
		}
	}

	/**
	 * Method getWebSkinName
	 * 
	 * @return String
	 */
	public String getWebSkinName() {
		return m_WebSkinName;
	}

	/**
	 * Method equals
	 * 
	 * @param obj
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj.getClass() == getClass()) {
			Skin skin = (Skin) obj;
			return skin.getSkinName().equals(this.getSkinName());
		} else {
			return false;
		}

	}

	/** hashCode
	 * @return int
	 */
	public int hashCode() {
		// Every skin hashes to 0, which stays consistent with equals.
		return 0;
	}

	/** toString
	 * @return String
	 */
	public String toString() {
		return getSkinName();
	}

	/**
	 * Method compareTo
	 * 
	 * @param obj
	 * @return int
	 */
	public int compareTo(Object obj) {
		if (obj != null && obj.getClass() == getClass()) {
			Skin skin = (Skin) obj;
			return getSkinName().compareTo(skin.getSkinName());
		} else {
			// A null or non-Skin argument compares as equal (0).
			return 0;
		}
	}
}

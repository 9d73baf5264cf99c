package com.garnelix.harmony.oemdata.oemskin;

/**
 * This is the class that identifies a skin. The name itself is modified to
 * match the paths for URL. It will make the name lower case.
 */
public class Skin implements Comparable
{
    /**
     * This is the path in the URL that contains the generic skin.
     */
    public static final Skin GENERIC_SKIN = new Skin("generic");

    /**
     * This is that lowercase version of the path the skin is located in.
     */
    private String m_SkinName;

    /**
     * This is the name to use when talking to the web device. By default it is
     * the lower case of the folder name.
     */
    private String m_WebSkinName;

    /**
     * Creates a skin with the given name.
     * 
     * @param i_SkinName
     *            - the name of the skin. This is used to load the skin from a
     *            resource.
     */
    public Skin(String i_SkinName)
    {
        // Both names are lowercased, so names differing only in case make equal skins; a null name
        // throws here.
        m_SkinName = i_SkinName.toLowerCase();
        m_WebSkinName = i_SkinName.toLowerCase();
    }

    /**
     * This method gets the skin name for the skin.
     * 
     * @return skin name
     */
    public String getSkinName()
    {
        return m_SkinName;
    }

    /**
     * This is the name of the folder that will be used to save custom skins to
     * for the end user. It will capitalize the first letter of the skin name
     * and return that.
     * 
     * @return - the folder name for this skin
     */
    public String getFolderName()
    {
        // An empty name is returned unchanged; "generic" gives "Generic".
        if (m_SkinName != null && m_SkinName.length() > 0)
        {
            return Character.toUpperCase(m_SkinName.charAt(0)) + m_SkinName.substring(1);
        }
        else
        {
            return m_SkinName;
        }
    }

    /**
     * This method return the web skin name for this skin.
     * 
     * @return name of the skin that the web wants to look for
     */
    public String getWebSkinName()
    {
        return m_WebSkinName;
    }

    @Override
    public boolean equals(Object i_object)
    {
        // Exact class match, so a subclass instance never equals a Skin with the same name.
        if (i_object == null || i_object.getClass() != getClass())
        {
            return false;
        }
        else
        {
            Skin skin = (Skin) i_object;
            return skin.getSkinName().equals(getSkinName());
        }

    }

    /**
     * A constant hash keeps the equals contract for skins equal by name, but every skin falls into
     * one hash bucket.
     */
    @Override
    public int hashCode()
    {
        // return value is not very important.
        return 0;
    }

    @Override
    public String toString()
    {
        return getSkinName();
    }

    /**
     * This method compares the underlying skin names to see if they are less,
     * greater, or equal to the other skin.
     * 
     * @return < 0 if current skin is less than passed in skin, 0 if skins are
     *         equal; > 0 if current skin is greater than passed in skin. If the
     *         i_other object is not a skin then 0 will be returned.
     */
    @Override
    public int compareTo(Object i_other)
    {
        // Null or another class compares as 0 rather than throwing, unlike equals, which returns
        // false for them.
        if (i_other == null || i_other.getClass() != getClass())
        {
            return 0;
        }
        else
        {
            Skin skin = (Skin) i_other;
            return getSkinName().compareTo(skin.getSkinName());
        }
    }
}

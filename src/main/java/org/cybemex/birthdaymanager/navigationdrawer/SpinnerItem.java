/*
 * Mutable holder for a drawable resource id, a name and an email, readable and writable through
 * the getters and setters or directly through the public fields.
 */
package org.cybemex.birthdaymanager.navigationdrawer;

public class SpinnerItem
{

    public int drawableResID;
    public String name;
    public String email;

    public SpinnerItem(int drawableResID, String name, String email)
    {
        this.drawableResID = drawableResID;
        this.name = name;
        this.email = email;
    }

    public int getDrawableResID()
    {
        return drawableResID;
    }

    public String getEmail()
    {
        return email;
    }

    public String getName()
    {
        return name;
    }

    public void setDrawableResID(int drawableResID)
    {
        this.drawableResID = drawableResID;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}

/*
 * Holds one entry of the user directory: a login (name) and a full name (title) on top of the id
 * kept by the Id base class, plus a display string that joins the two.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Пользователь в справочнике пользователей: логин и ФИО.
 */
public class UserInfo
    extends Id
{
    private String name;
    private String title;

    public UserInfo()
    {
    }

    public UserInfo( int id, String name, String title )
    {
        super( id );
        this.name = name;
        this.title = title;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * "ФИО (логин)".
     */
    public String getGuiTitle()
    {
        // The full name comes first and the login follows in brackets, so title "Admin" with name
        // "admin" gives "Admin (admin)". A null field is printed as "null" by string
        // concatenation.
        return title + " (" + name + ")";
    }
}

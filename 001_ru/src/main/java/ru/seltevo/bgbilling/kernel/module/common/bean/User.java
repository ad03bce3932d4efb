/*
 * Mutable bean for one billing user. Every field starts at 0 or null and is set through its
 * setter, and the agent link is the pair contractPid and contractCid, which together give the
 * agent's contract scope.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * Пользователь биллинга. Агент - пользователь с заданными contractPid и contractCid: ему доступны
 * договоры, у которых параметр contractPid указывает на договор contractCid.
 */
public class User
{
    /**
     * A plain int id, unlike BGModule, which gets its id from the Id base class.
     */
    private int id;
    private String name;
    private String title;
    private String password;
    private int status;
    private int roleId;
    private int contractPid;
    private int contractCid;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    /**
     * Логин.
     */
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * ФИО.
     */
    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Хэш пароля (MD5, см. Utils.getDigest).
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Expects an already hashed value; the setter stores whatever it gets.
     */
    public void setPassword( String password )
    {
        this.password = password;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public int getRoleId()
    {
        return roleId;
    }

    public void setRoleId( int roleId )
    {
        this.roleId = roleId;
    }

    public int getContractPid()
    {
        return contractPid;
    }

    public void setContractPid( int contractPid )
    {
        this.contractPid = contractPid;
    }

    public int getContractCid()
    {
        return contractCid;
    }

    public void setContractCid( int contractCid )
    {
        this.contractCid = contractCid;
    }

    /**
     * Returns the full name rather than the login, and null when no title was set.
     */
    @Override
    public String toString()
    {
        return title;
    }
}

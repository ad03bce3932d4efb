/*
 * Immutable subscriber login record holding the module id, login, password and the owning
 * contract's id and title. AuthModes builds it for module 0 from a contract, using the contract
 * title both as login and as contract title.
 */
package ru.seltevo.bgbilling.kernel.auth;

/**
 * Учётная запись входа абонента: логин и пароль в модуле (0 - договор) и договор, к которому она относится.
 */
public class ModuleUser
{
    private final int moduleId;
    private final String login;
    private final String password;
    private final int contractId;
    private final String contractTitle;

    public ModuleUser( int moduleId, String login, String password, int contractId, String contractTitle )
    {
        this.moduleId = moduleId;
        this.login = login;
        this.password = password;
        this.contractId = contractId;
        this.contractTitle = contractTitle;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }

    public int getContractId()
    {
        return contractId;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    @Override
    public String toString()
    {
        // The password is left out, so this string can be logged.
        return "mid=" + moduleId + ", login=" + login + ", contractId=" + contractId + ", contractTitle=" + contractTitle;
    }
}

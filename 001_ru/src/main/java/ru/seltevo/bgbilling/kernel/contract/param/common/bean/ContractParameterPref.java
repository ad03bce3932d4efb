package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр договора: тип и признаки (flags): 1 - вести историю, 2 - абонент видит параметр, 4 - абонент меняет параметр,
 * 8 - абонент видит параметр и без значения.
 */
public class ContractParameterPref
    extends IdTitle
{
    public static final int FLAG_HISTORY = 1;
    public static final int FLAG_READ = 2;
    public static final int FLAG_WRITE = 4;

    private ContractParameterPrefType type = ContractParameterPrefType.TYPE_UNKNOWN;
    private int flags;

    public ContractParameterPrefType getType()
    {
        return type;
    }

    public void setType( ContractParameterPrefType type )
    {
        this.type = type;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags( int flags )
    {
        this.flags = flags;
    }

    public boolean isHistory()
    {
        return (flags & FLAG_HISTORY) > 0;
    }

    public boolean isRead()
    {
        return (flags & FLAG_READ) > 0;
    }

    public boolean isWrite()
    {
        return (flags & FLAG_WRITE) > 0;
    }

    /**
     * Признак 8: абонент видит параметр всегда, даже без значения.
     */
    public boolean isAlwaysVisible()
    {
        return (flags & 8) > 0;
    }
}

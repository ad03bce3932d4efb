/*
 * Carries one row of a contract object's parameter table as a plain mutable bean. The full
 * constructor sets all five fields in argument order. The empty one leaves both ints at 0 and
 * every string null until setters fill them.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.dto;

/**
 * Параметр объекта договора для таблицы параметров: код, тип, название, значок истории и значение текстом.
 */
public class ContractObjectParameterDTO
{
    private int id;
    private int typeId;
    private String title;
    /**
     * Icon for the history column, kept as the text the server supplies; this class does not
     * interpret it.
     */
    private String historyIcon;
    /**
     * Value already turned into text, whatever type the parameter has.
     */
    private String value;

    public ContractObjectParameterDTO()
    {
    }

    public ContractObjectParameterDTO( int id, int typeId, String title, String historyIcon, String value )
    {
        this.id = id;
        this.typeId = typeId;
        this.title = title;
        this.historyIcon = historyIcon;
        this.value = value;
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getHistoryIcon()
    {
        return historyIcon;
    }

    public void setHistoryIcon( String historyIcon )
    {
        this.historyIcon = historyIcon;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}

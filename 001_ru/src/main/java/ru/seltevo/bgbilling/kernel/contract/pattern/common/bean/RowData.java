/*
 * Bean for one row of a pattern tab table: the catalogue code and title, the check mark value that
 * PatternCheckTable reads and writes, and a position string.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.bean;

/**
 * Строка таблицы вкладки шаблона: элемент справочника с отметкой (value) и позицией.
 */
public class RowData
{
    private int id;
    private String title;
    private boolean value;
    private String position;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue( boolean value )
    {
        this.value = value;
    }

    public String getPosition()
    {
        return position;
    }

    public void setPosition( String position )
    {
        this.position = position;
    }
}

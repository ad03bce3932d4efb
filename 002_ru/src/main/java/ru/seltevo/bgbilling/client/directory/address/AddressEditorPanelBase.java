package ru.seltevo.bgbilling.client.directory.address;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.BGPanel;

/**
 * Основа панели редактирования элемента справочника адресов. Экран справочника передаёт ей код
 * элемента (null - новый), коды и подписи родительских уровней, затем вызывает setData; stopEdit
 * сохраняет изменения и возвращает true, если редактор можно закрыть.
 */
public abstract class AddressEditorPanelBase
    extends BGPanel
{
    protected int countryId = -1;
    protected int cityId = -1;
    protected int itemId = -1;

    protected JLabel countryLabel = new JLabel();
    protected JLabel cityLabel = new JLabel();
    protected JLabel streetLabel = new JLabel();

    public void setModule( String module )
    {
        this.module = module;
    }

    public void setCountryId( int countryId )
    {
        this.countryId = countryId;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }

    public void setItemId( int itemId )
    {
        this.itemId = itemId;
    }

    public void setCountryLable( String text )
    {
        countryLabel.setText( text );
    }

    public void setCityLable( String text )
    {
        cityLabel.setText( text );
    }

    public void setStreetLable( String text )
    {
        streetLabel.setText( text );
    }

    public abstract boolean stopEdit();
}

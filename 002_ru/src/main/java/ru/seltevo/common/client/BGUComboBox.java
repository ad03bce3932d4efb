package ru.seltevo.common.client;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Выпадающий список элементов типа T.
 */
public class BGUComboBox<T>
    extends JComboBox<T>
{
    public void setData( List<T> data )
    {
        setModel( new DefaultComboBoxModel<>( new java.util.Vector<>( data ) ) );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public T getSelectedItem()
    {
        return (T)super.getSelectedItem();
    }
}

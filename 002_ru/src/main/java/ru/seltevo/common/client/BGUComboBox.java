/*
 * Typed combo box whose items are replaced as a whole list and can be selected by the id of
 * ru.seltevo.common.model.Id elements.
 */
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
        // The list is copied into a new model, so later changes to data do not reach the combo.
        setModel( new DefaultComboBoxModel<>( new java.util.Vector<>( data ) ) );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public T getSelectedItem()
    {
        return (T)super.getSelectedItem();
    }

    /**
     * Выбирает элемент с кодом id (элементы - ru.seltevo.common.model.Id).
     */
    public void setSelectedItem( int id )
    {
        for( int i = 0; i < getItemCount(); i++ )
        {
            // The first matching Id wins. Items of other types are skipped, and when nothing
            // matches the selection stays as it was.
            if( getItemAt( i ) instanceof ru.seltevo.common.model.Id && ((ru.seltevo.common.model.Id)getItemAt( i )).getId() == id )
            {
                setSelectedIndex( i );
                return;
            }
        }
    }

    /**
     * Элементы списка.
     */
    public List<T> getData()
    {
        List<T> result = new java.util.ArrayList<>();
        for( int i = 0; i < getItemCount(); i++ )
        {
            result.add( getItemAt( i ) );
        }
        return result;
    }
}

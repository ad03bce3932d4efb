/*
 * Typed JList whose contents are replaced as a whole: setData builds a fresh DefaultListModel from
 * the list and swaps it in, dropping the previous model.
 */
package ru.seltevo.common.client.list;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * Список элементов типа T.
 */
public class BGUList<T>
    extends JList<T>
{
    public void setData( List<T> data )
    {
        DefaultListModel<T> model = new DefaultListModel<>();
        model.addAll( data );
        setModel( model );
    }

    /**
     * Пустой список с моделью DefaultListModel.
     */
    public BGUList()
    {
        super( new javax.swing.DefaultListModel<>() );
    }
}

/*
 * Editor dialog for an IdTitle with one title field. doDialogPanel fills the field from data and
 * adds it only once, since the parent check blocks a second add. doApply stores the trimmed text
 * in data and calls the subclass's doUpdate; an exception from doUpdate leaves doApply before it
 * returns true.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JTextField;

import ru.seltevo.common.model.IdTitle;

/**
 * Диалог ввода названия: по OK название записывается в data и вызывается doUpdate.
 */
public abstract class BGTitleEditorDialog<T extends IdTitle>
    extends BGEditorDialog<T>
{
    private final JTextField titleField = new JTextField( 30 );

    public BGTitleEditorDialog( String title, T data )
    {
        super( title, data );
    }

    @Override
    public void doDialogPanel()
    {
        if( titleField.getParent() == null )
        {
            titleField.setText( data.getTitle() );
            addField( "Название:", titleField );
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        data.setTitle( titleField.getText().trim() );
        doUpdate();
        return true;
    }

    protected abstract void doUpdate()
        throws Exception;
}

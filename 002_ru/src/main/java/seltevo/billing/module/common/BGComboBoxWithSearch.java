package seltevo.billing.module.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Редактируемый список с подсказками: после ввода не менее minLength символов - событие "fillText" (новое значение - введённый
 * текст), по Enter - "textEntered"; подсказки заполняет слушатель через initPopup и addItem.
 */
public class BGComboBoxWithSearch
    extends JComboBox<ComboBoxItem>
{
    private final int minLength;

    public BGComboBoxWithSearch( int minLength )
    {
        this.minLength = minLength;
    }

    @Override
    public void setEditable( boolean editable )
    {
        super.setEditable( editable );
        if( editable )
        {
            getEditorComponent().addKeyListener( new KeyAdapter()
            {
                @Override
                public void keyReleased( KeyEvent e )
                {
                    String text = getEditorComponent().getText();
                    if( e.getKeyCode() == KeyEvent.VK_ENTER )
                    {
                        firePropertyChange( "textEntered", null, text );
                    }
                    else if( !e.isActionKey() && e.getKeyCode() != KeyEvent.VK_ESCAPE && text.trim().length() >= minLength )
                    {
                        firePropertyChange( "fillText", null, text );
                        // добавленные подсказки не заменяют набранный текст
                        getEditorComponent().setText( text );
                        setPopupVisible( getItemCount() > 0 );
                    }
                }
            } );
        }
    }

    private JTextComponent getEditorComponent()
    {
        return (JTextComponent)getEditor().getEditorComponent();
    }

    /**
     * Очистить подсказки, оставив введённый текст.
     */
    public void initPopup( String text )
    {
        removeAllItems();
        getEditorComponent().setText( text );
    }

    /**
     * Код выбранной подсказки; "" - подсказка не выбрана.
     */
    public String getSelectedId()
    {
        Object item = getSelectedItem();
        return item instanceof ComboBoxItem ? String.valueOf( ((ComboBoxItem)item).getObject() ) : "";
    }
}

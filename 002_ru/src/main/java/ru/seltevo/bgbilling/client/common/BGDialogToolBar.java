/*
 * Toolbar whose buttons carry an action command equal to a ButtonData command, so one listener can
 * branch on the command string. setDefaultButtons adds the standard and extra buttons, addButton
 * adds a button driven by an Action, and compact narrows the margins of the buttons present when
 * it is called.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Панель кнопок редактора: "Новый", "Редактировать", "Удалить" и дополнительные кнопки; команда
 * кнопки - имя действия.
 */
public class BGDialogToolBar
    extends JToolBar
{
    /**
     * Кнопки: команда и надпись.
     */
    public enum ButtonData
    {
        /**
         * Declaration order matters: setDefaultButtons always adds every constant whose ordinal is
         * up to DELETE's, so only constants after DELETE are optional.
         */
        NEW( "new", "Новый" ),
        EDIT( "edit", "Редактировать" ),
        DELETE( "delete", "Удалить" ),
        IMPORT( "import", "Импорт" ),
        EXPORT( "export", "Экспорт" );

        private final String command;
        private final String title;

        ButtonData( String command, String title )
        {
            this.command = command;
            this.title = title;
        }
    }

    /**
     * Добавляет кнопки новый/редактировать/удалить и extra; все они вызывают listener.
     */
    public void setDefaultButtons( ActionListener listener, ButtonData[] extra )
    {
        // Iterating values() keeps enum order whatever the order of extra, and duplicates add
        // nothing; e.g. extra {EXPORT, IMPORT} gives New, Edit, Delete, Import, Export. Pass an
        // empty array instead of null, because contains is evaluated on extra for IMPORT and
        // EXPORT.
        for( ButtonData data : ButtonData.values() )
        {
            if( data.ordinal() <= ButtonData.DELETE.ordinal() || java.util.Arrays.asList( extra ).contains( data ) )
            {
                JButton button = new JButton( data.title );
                button.setActionCommand( data.command );
                button.addActionListener( listener );
                add( button );
            }
        }
    }

    /**
     * Уменьшает поля кнопок.
     */
    public void compact()
    {
        // Only components already present are changed, so call this after the buttons have been
        // added.
        for( Component component : getComponents() )
        {
            if( component instanceof AbstractButton )
            {
                ((AbstractButton)component).setMargin( new Insets( 1, 3, 1, 3 ) );
            }
        }
    }

    /**
     * Кнопка действия.
     */
    public JButton addButton( javax.swing.Action action )
    {
        JButton button = new JButton( action );
        add( button );
        return button;
    }
}

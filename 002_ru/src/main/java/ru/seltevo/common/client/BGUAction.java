package ru.seltevo.common.client;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Действие с командой: ACTION_COMMAND_KEY равен cmd, на нём основаны привязки клавиш.
 */
public abstract class BGUAction
    extends AbstractAction
{
    public BGUAction( String cmd, String name )
    {
        this( cmd, name, null );
    }

    public BGUAction( String cmd, String name, Icon icon )
    {
        super( name, icon );
        putValue( ACTION_COMMAND_KEY, cmd );
    }
}

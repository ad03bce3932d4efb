package ru.seltevo.common.client;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Заголовок панели или диалога: полужирный текст.
 */
public class BGTitleLabel
    extends JLabel
{
    public BGTitleLabel( String text )
    {
        super( text );
        setFont( getFont().deriveFont( Font.BOLD ) );
    }
}

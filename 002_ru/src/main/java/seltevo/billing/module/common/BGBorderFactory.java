package seltevo.billing.module.common;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Рамки компонентов клиента.
 */
public class BGBorderFactory
{
    /**
     * Пустая рамка в 3 точки.
     */
    public static Border createEmptyBorder()
    {
        return BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
    }
}

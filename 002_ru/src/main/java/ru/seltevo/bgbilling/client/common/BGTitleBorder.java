/*
 * Titled border drawn over an etched line, as used for the period panel's frame.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Рамка с заголовком.
 */
public class BGTitleBorder
    extends TitledBorder
{
    public BGTitleBorder( String title )
    {
        super( BorderFactory.createEtchedBorder(), title );
    }
}

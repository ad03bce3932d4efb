/*
 * Shows a red tooltip-styled popup just below a component, hides it after a one-shot 3-second
 * Swing timer and moves focus back to the component. The component must be showing on screen,
 * because getLocationOnScreen requires it.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * Всплывающая подсказка об ошибке под полем ввода, скрывается через 3 секунды.
 */
public class BGToolTip
{
    public static void showErrorMessage( JComponent component, String message )
    {
        JToolTip tip = component.createToolTip();
        tip.setTipText( message );
        tip.setForeground( Color.RED );
        Point point = component.getLocationOnScreen();
        Popup popup = PopupFactory.getSharedInstance().getPopup( component, tip, point.x, point.y + component.getHeight() );
        popup.show();
        Timer timer = new Timer( 3000, e -> popup.hide() );
        timer.setRepeats( false );
        timer.start();
        component.requestFocusInWindow();
    }
}

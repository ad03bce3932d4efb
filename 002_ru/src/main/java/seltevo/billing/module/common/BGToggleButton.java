package seltevo.billing.module.common;

import javax.swing.JToggleButton;

/**
 * Кнопка-переключатель.
 */
public class BGToggleButton
    extends JToggleButton
{
}

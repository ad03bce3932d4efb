package seltevo.billing.module.common;

import javax.swing.JPasswordField;

/**
 * Поле ввода пароля.
 */
public class BGPasswordField
    extends JPasswordField
{
}

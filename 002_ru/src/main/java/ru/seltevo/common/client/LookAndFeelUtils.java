package ru.seltevo.common.client;

import java.util.function.Supplier;

import javax.swing.JButton;

/**
 * Размеры элементов текущего оформления.
 */
public class LookAndFeelUtils
{
    /**
     * Preferred height of a text button in the current look and feel.
     */
    public static final Supplier<Integer> BUTTON_HEIGHT = () -> new JButton( "Xy" ).getPreferredSize().height;
}

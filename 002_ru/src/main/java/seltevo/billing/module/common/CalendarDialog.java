/*
 * Modal date dialog around a CalendarPanel: the buttons store a result string and hide the window,
 * which releases the blocked showDialog call, and the caller then reads the date through
 * getCalendar.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.CalendarPanel;

/**
 * Выбор даты в окне: "ok" - дата выбрана (после "Очистить" даты нет - null), "cancel" - отмена.
 */
public class CalendarDialog
    extends JDialog
{
    private final CalendarPanel calendarPanel = new CalendarPanel();
    /**
     * Holds the answer of the last showing; anything but a button press leaves it at cancel.
     */
    private String result = "cancel";

    public CalendarDialog()
    {
        // Owned by the shared option-pane root frame, so the dialog works without a parent window;
        // true makes it modal.
        super( JOptionPane.getRootFrame(), "Дата", true );
        JButton ok = new JButton( "OK" );
        ok.addActionListener( e -> close( "ok" ) );
        JButton clear = new JButton( "Очистить" );
        clear.addActionListener( e -> {
            // Clearing empties the panel before closing with ok.
            calendarPanel.setCalendar( null );
            close( "ok" );
        } );
        JButton cancel = new JButton( "Отмена" );
        cancel.addActionListener( e -> close( "cancel" ) );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( ok );
        buttons.add( clear );
        buttons.add( cancel );
        getContentPane().add( calendarPanel, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        pack();
    }

    private void close( String result )
    {
        this.result = result;
        setVisible( false );
    }

    public void setCalendar( Calendar calendar )
    {
        calendarPanel.setCalendar( calendar );
    }

    public Calendar getCalendar()
    {
        return calendarPanel.getCalendar();
    }

    /**
     * Показывает окно и ждёт выбора (окно модальное).
     */
    public String showDialog()
    {
        // Reset before each showing, so closing the window by its frame button returns cancel even
        // if an earlier showing ended with ok.
        result = "cancel";
        setLocationRelativeTo( getOwner() );
        setVisible( true );
        return result;
    }
}

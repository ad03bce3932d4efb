package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Месяц (кнопки на месяц назад и вперёд) и, если нужно, дни месяца с - по. Изменение сообщается слушателям действия.
 */
public class BGControlPanelMonthAndDays
    extends JPanel
{
    private LocalDate month = LocalDate.now().withDayOfMonth( 1 );
    private final JLabel monthLabel = new JLabel();
    private final JComboBox<Integer> dayFrom = new JComboBox<>();
    private final JComboBox<Integer> dayTo = new JComboBox<>();
    private final List<ActionListener> listeners = new ArrayList<>();
    private boolean updating = false;

    /**
     * @param days - выбирать и дни месяца
     */
    public BGControlPanelMonthAndDays( boolean days )
    {
        super( new FlowLayout( FlowLayout.LEFT, 3, 0 ) );
        JButton prev = new JButton( "<" );
        JButton next = new JButton( ">" );
        prev.addActionListener( e -> setDate( month.minusMonths( 1 ) ) );
        next.addActionListener( e -> setDate( month.plusMonths( 1 ) ) );
        add( prev );
        add( monthLabel );
        add( next );
        if( days )
        {
            add( new JLabel( "с" ) );
            add( dayFrom );
            add( new JLabel( "по" ) );
            add( dayTo );
            dayFrom.addActionListener( e -> fire() );
            dayTo.addActionListener( e -> fire() );
        }
        setDate( month );
    }

    /**
     * Месяц даты, дни - весь месяц.
     */
    public void setDate( LocalDate date )
    {
        updating = true;
        month = date.withDayOfMonth( 1 );
        monthLabel.setText( TimeUtils.format( month, "LLLL yyyy" ) );
        dayFrom.removeAllItems();
        dayTo.removeAllItems();
        for( int day = 1; day <= month.lengthOfMonth(); day++ )
        {
            dayFrom.addItem( day );
            dayTo.addItem( day );
        }
        dayTo.setSelectedIndex( dayTo.getItemCount() - 1 );
        updating = false;
        fire();
    }

    public Period getPeriod()
    {
        int from = dayFrom.getSelectedItem() != null ? (Integer)dayFrom.getSelectedItem() : 1;
        int to = dayTo.getSelectedItem() != null ? (Integer)dayTo.getSelectedItem() : month.lengthOfMonth();
        return new Period( toDate( month.withDayOfMonth( from ) ), toDate( month.withDayOfMonth( Math.max( from, to ) ) ) );
    }

    private static Date toDate( LocalDate date )
    {
        return Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
    }

    public void addActionListener( ActionListener listener )
    {
        listeners.add( listener );
    }

    private void fire()
    {
        if( !updating )
        {
            ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "period" );
            for( ActionListener listener : listeners )
            {
                listener.actionPerformed( event );
            }
        }
    }
}

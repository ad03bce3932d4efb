/*
 * Builds a two-column form for one scheduler task, fills it from the LightweightTaskData held by
 * the dialog, and on apply writes the fields back. It then saves the task through the parent
 * panel's scheduler service and asks the panel to refresh. The module and priority choices come
 * from lists the parent panel already holds, so the parent must have loaded them before
 * doDialogPanel runs. Module choices are keyed by strings: a plain number for the kernel or a
 * module, and "p" plus a number for a plugin. doApply splits that key back into the plugin flag
 * and the module id.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.time.LocalDate;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGCalendarButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Редактор задания планировщика: класс и параметры, модуль, состояние, приоритет, период и
 * расписание (значения через запятую и диапазоны, "*" - любое).
 */
public class TaskEditor
    extends BGEditorDialog<LightweightTaskData>
{
    /**
     * Supplies the module and priority lists, the scheduler service and the refresh action; both
     * doDialogPanel and doApply read it.
     */
    private final SchedulerTaskPanel parent;

    private final JTextField title = new JTextField( 40 );
    private final JTextField comment = new JTextField( 40 );
    private final JTextField className = new JTextField( 40 );
    private final JTextField params = new JTextField( 40 );
    private final JComboBox<KeyValue> module = new JComboBox<>();
    private final JComboBox<TaskStatus> status = new JComboBox<>( TaskStatus.values() );
    private final JComboBox<IdTitle> priority = new JComboBox<>();
    private final BGCalendarButton date1 = new BGCalendarButton();
    private final BGCalendarButton date2 = new BGCalendarButton();
    private final JTextField month = new JTextField();
    private final JTextField day = new JTextField();
    private final JTextField dayOfWeek = new JTextField();
    private final JTextField hour = new JTextField();
    private final JTextField min = new JTextField();

    public TaskEditor( String title, LightweightTaskData data, SchedulerTaskPanel parent )
    {
        super( title, data );
        this.parent = parent;
    }

    @Override
    public void doDialogPanel()
    {
        // Clears the form panel so the rows below are laid out again from row 0.
        panel.removeAll();
        for( KeyValue item : parent.modules )
        {
            // Skips the "-2" entry for all modules and the "-1" plugin separator, which are list
            // filters rather than modules a task can belong to.
            if( !"-1".equals( item.getKey() ) && !"-2".equals( item.getKey() ) )
            {
                module.addItem( item );
            }
        }
        for( IdTitle item : parent.priorityItems )
        {
            priority.addItem( item );
        }

        title.setText( data.getTitle() );
        comment.setText( data.getComment() );
        className.setText( data.getClassName() );
        params.setText( data.getParams() );
        // Rebuilds the combo key from the task, so module 4 gives "4" and plugin 2 gives "p2",
        // matching the keys from getModuleAndPluginList. If no item matches, as for a package with
        // module -2, the combo keeps the item it selected when it was filled.
        String moduleKey = (data.isPlugin() ? "p" : "") + data.getModuleId();
        for( int i = 0; i < module.getItemCount(); i++ )
        {
            if( module.getItemAt( i ).getKey().equals( moduleKey ) )
            {
                module.setSelectedIndex( i );
            }
        }
        status.setSelectedItem( data.getTaskStatus() );
        // Selects the priority by id; when no id matches, the first item stays selected.
        for( int i = 0; i < priority.getItemCount(); i++ )
        {
            if( priority.getItemAt( i ).getId() == data.getPriority() )
            {
                priority.setSelectedIndex( i );
            }
        }
        // A missing period leaves both calendar buttons empty.
        Period period = data.getPeriod();
        date1.setLocalDate( period != null ? TimeUtils.convertDateToLocalDate( period.getDateFrom() ) : null );
        date2.setLocalDate( period != null ? TimeUtils.convertDateToLocalDate( period.getDateTo() ) : null );
        // The schedule masks are shown as text. The second argument is 1 for fields counted from 1
        // (month, day, weekday) and 0 for those counted from 0 (hour, minute), and doApply passes
        // the same values back to packValues.
        month.setText( Utils.unpackValues( data.getMonth(), 1 ) );
        day.setText( Utils.unpackValues( data.getDay(), 1 ) );
        dayOfWeek.setText( Utils.unpackValues( data.getDayOfWeek(), 1 ) );
        hour.setText( Utils.unpackValues( data.getHour(), 0 ) );
        min.setText( Utils.unpackValues( data.getMin(), 0 ) );

        // Each add call puts a label and its field on one grid row and returns the next row
        // number, so the order of these calls is the order of the form.
        int row = 0;
        row = add( row, "Название:", title );
        row = add( row, "Комментарий:", comment );
        row = add( row, "Класс:", className );
        row = add( row, "Параметры:", params );
        row = add( row, "Модуль:", module );
        row = add( row, "Статус:", status );
        row = add( row, "Приоритет:", priority );
        row = add( row, "Действует с:", date1 );
        row = add( row, "по:", date2 );
        row = add( row, "Месяцы (1-12):", month );
        row = add( row, "Дни месяца (1-31):", day );
        row = add( row, "Дни недели (1 - пн ... 7 - вс):", dayOfWeek );
        row = add( row, "Часы (0-23):", hour );
        add( row, "Минуты (0-59):", min );
    }

    /**
     * The label in column 0 keeps its own size; the field in column 1 takes all horizontal weight
     * (weightx 1) and stretches with the dialog.
     */
    private int add( int row, String label, JComponent field )
    {
        panel.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                               new Insets( 2, 5, 2, 3 ), 0, 0 ) );
        panel.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                  new Insets( 2, 3, 2, 5 ), 0, 0 ) );
        return row + 1;
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // A blank title shows an error and returns false before anything in data is changed or
        // sent to the server.
        if( title.getText().isBlank() )
        {
            ClientUtils.showErrorMessageDialog( "Введите название задания" );
            return false;
        }
        // Title, class and parameters are trimmed; the comment is stored exactly as typed.
        data.setTitle( title.getText().trim() );
        data.setComment( comment.getText() );
        data.setClassName( className.getText().trim() );
        data.setParams( params.getText().trim() );
        KeyValue moduleItem = (KeyValue)module.getSelectedItem();
        // Package tasks (module -2) keep their module, since "-2" is never in the combo. Otherwise
        // the key is split: "p3" sets plugin true and module 3, and "5" sets plugin false and
        // module 5.
        if( moduleItem != null && data.getModuleId() != -2 )
        {
            data.setPlugin( moduleItem.getKey().startsWith( "p" ) );
            data.setModuleId( Utils.parseInt( moduleItem.getKey().replace( "p", "" ), 0 ) );
        }
        data.setTaskStatus( (TaskStatus)status.getSelectedItem() );
        data.setPriority( ((IdTitle)priority.getSelectedItem()).getId() );
        // Each empty date becomes a null bound, and a Period object is set even when both dates
        // are empty.
        LocalDate from = date1.getLocalDate();
        LocalDate to = date2.getLocalDate();
        data.setPeriod( new Period( from != null ? java.sql.Date.valueOf( from ) : null, to != null ? java.sql.Date.valueOf( to ) : null ) );
        data.setMonth( Utils.packValues( month.getText(), 1 ) );
        data.setDay( Utils.packValues( day.getText(), 1 ) );
        data.setDayOfWeek( Utils.packValues( dayOfWeek.getText(), 1 ) );
        data.setHour( Utils.packValues( hour.getText(), 0 ) );
        data.setMin( Utils.packValues( min.getText(), 0 ) );

        // The service returns the stored id, which for a new task replaces the unsaved id so that
        // a later apply updates the row instead of inserting one. The refresh is reached only when
        // the save does not throw.
        data.setId( parent.getSchedulerService().updateTask( data ) );
        parent.performAction( "refresh" );
        return true;
    }
}

/*
 * Swing panel that shows the scheduler's task run log, filtered by a date period and a task, with
 * paging. jbInit builds the filter row, page controls and table, fills the task combo from
 * SchedulerService and wires listeners. Each change of period, page or task fires the "refresh"
 * action from initActions. That action fetches one page of SchedulerTaskLog records and pushes the
 * rows, page state and record count back into the widgets. The inner table model turns start and
 * finish times into dates and formats durations as text.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGControlPanelPeriodNavigation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class SchedulerStatisticPanel
	extends BGUPanel
{
	private BGUTable statisticTable;
	private SchedulerTaskLogTableModel tableModel;
	private BGControlPanelPages page;
		
	private JLabel recordCountLabel;
	
	private BGControlPanelPeriodNavigation periodPanel;
	private BGUComboBox<LightweightTaskData> taskFilter;

	private SchedulerService schedulerService;
	
	public SchedulerStatisticPanel( ClientContext context )
	{
		super( new GridBagLayout(), context );
	}
	
	@Override
	protected void jbInit()
		throws Exception
	{
		tableModel = new SchedulerTaskLogTableModel();
		statisticTable = new BGUTable( tableModel );
		
		periodPanel = new BGControlPanelPeriodNavigation();
		taskFilter = new BGUComboBox<>();
		
		page = new BGControlPanelPages();
		recordCountLabel = new JLabel();
		
		// The default period is the current calendar month.
		periodPanel.setDateFrom( TimeUtils.getStartMonth( new Date() ) );
		periodPanel.setDateTo( TimeUtils.getEndMonth( new Date() ) );
		
		// The service's list is modified in place. A placeholder with id -1 goes first so the
		// combo starts on "Не выбрано", and refresh then sends -1 as the task id.
		List<LightweightTaskData> taskList = getSchedulerService().getSchedulerTasks( null );
		taskList.add( 0, new LightweightTaskData( -1, "Не выбрано" ) );
		taskFilter.setModel( getTaskList( taskList ) );
		
		JPanel pagePanel = new JPanel( new GridBagLayout() );
		pagePanel.add( recordCountLabel,
			new GridBagConstraints( 0, 0, 1, 1, 0, 0, 
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		pagePanel.add( page,
			new GridBagConstraints( 1, 0, 1, 1, 0, 0, 
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 3, 10, 3, 3 ), 0, 0 ) );
		
		add( getFilterPanel(),
			new GridBagConstraints( 0, 0, 1, 1, 1, 0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		add( pagePanel,
			new GridBagConstraints( 0, 1, 1, 1, 0, 0, 
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
		add(new JScrollPane( statisticTable ),
			new GridBagConstraints( 0, 2, 1, 1, 1, 1, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
		
		// Period and page changes refresh with the page index left as it is.
		PropertyChangeListener listener = e -> 
		{
			performAction( "refresh" );
		};
		
		periodPanel.addPropertyChangeListener( listener );
		page.addPropertyChangeListener( listener );
		// A new task filter resets to page 1 before refreshing, so results for the new task start
		// from the first page.
		taskFilter.addActionListener( e -> 
		{
			page.setPageIndex( 1 );
			performAction( "refresh" );
		} );
	}
	
	private JPanel getFilterPanel()
	{
		// gridx is post-incremented, so the four components take columns 0 to 3 of one row; only
		// the task combo has weight 1 and stretches horizontally.
		int gridx = 0;
		JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( "Фильтр" ) );
        
        panel.add( new JLabel( "Период: " ),
        	new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 5, 5, 0 ), 0, 0 ) );
        panel.add( periodPanel,
        	new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 5, 5, 0 ), 0, 0 ) );
        
        panel.add( new JLabel( "Задача: " ),
        	new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 15, 5, 0 ), 0, 0 ) );
        panel.add( taskFilter,
        	new GridBagConstraints( gridx++, 0, 1, 1, 1, 0, 
        		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 5, 5, 5 ), 0, 0 ) );
        
		return panel;
	}
	
	/**
	 * The service port is looked up on first use and cached in the field.
	 */
	private SchedulerService getSchedulerService()
	{
		if( schedulerService == null )
		{
			schedulerService = getContext().getPort( SchedulerService.class );
		}
		return schedulerService;
	}
	
	/**
	 * Titles are rewritten in place to carry the id, e.g. id 5 "Backup" becomes "[#5] Backup" and
	 * the placeholder shows "[#-1] Не выбрано".
	 */
	private DefaultComboBoxModel<LightweightTaskData> getTaskList( List<LightweightTaskData> taskList )
	{
		for( LightweightTaskData lightweightTaskData : taskList )
		{
			lightweightTaskData.setTitle( String.format( "[#%d] %s", lightweightTaskData.getId(), lightweightTaskData.getTitle() ) );
		}
		return new DefaultComboBoxModel<>( taskList.toArray( new LightweightTaskData[0] ) );
	}
	
	@Override
	protected void initActions()
	{
		new AbstractBGUPanel.DefaultAction( this, "refresh", "" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				// The request uses the selected task's id, the period and the pager's current
				// page. The page returned by the service replaces the pager state, so the index
				// and record count shown match the result.
				LightweightTaskData selectedTask = taskFilter.getSelectedItem();
				
				SearchResult<SchedulerTaskLog> result = getSchedulerService().getTaskLog( selectedTask.getId(), periodPanel.getPeriod(), page.getPage() );
				tableModel.setData( result.getList() );
				
				page.setPage( result.getPage() );
				recordCountLabel.setText( "Всего записей: " + result.getPage().getRecordCount() );
			}
		};
	}
	
	class SchedulerTaskLogTableModel
		extends BGTableModel<SchedulerTaskLog>
	{
		/**
		 * Millisecond constants used to split a duration into hours, minutes, seconds and
		 * milliseconds.
		 */
		private static final long msPerHour = 3600000;
		private static final long msPerMin = 60000;
		
		private DecimalFormat hourMinSecFormat = new DecimalFormat( "00" );
		private DecimalFormat msFormat = new DecimalFormat( "000" );
		
		public SchedulerTaskLogTableModel()
		{
			super( SchedulerTaskLogTableModel.class.getName() );
		}
		
		@Override
		protected void initColumns()
		{
			addColumn( "Код задачи" , 100, 100, 100, "taskId", true )
	    		.setTableCellRenderer( DecimalTableCellRenderer.INTEGER() );
			
			addColumn( "Название задачи", -1, -1, -1, "taskTitle", true )
				.setTableCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT() );
			
			addColumn( "Время запуска", 200, 200, 200, "startTime", true )
				.setTableCellRenderer( new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss.SSS" ) );
    		
    		addColumn( "Время окончания", 200, 200, 200, "finishTime", true )
    			.setTableCellRenderer( new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss.SSS" ) );
    		
    		addColumn( "Время выполнения, Ч:М:С.мс", 200, 200, 200, "duration", true )
    			.setTableCellRenderer( HorizontalAlignmentTableCellRenderer.CENTER() );
		}
		
		@Override
		public Object getValue( SchedulerTaskLog val, int column )
			throws BGException
		{
			// Columns 2 and 3 turn epoch-millisecond longs into Date for the datetime renderers,
			// and column 4 builds a text duration. The remaining columns fall through to the
			// superclass.
			switch( column )
			{
				case 2:
				{
					return new Date( val.getStartTime() );
				}
				case 3:
				{
					return new Date( val.getFinishTime() );
				}
				case 4:
				{
					// Example: 3 723 045 ms gives hour 1, min 2 (123 045 / 60 000), sec 3 and ms
					// 45, shown as 01:02:03.045. The "00" pattern sets only a minimum width, so
					// 100 or more hours print with more digits.
					long duration = val.getDuration();
					long hour = duration / msPerHour;
					long min = (duration - hour * msPerHour) / msPerMin;
					long sec = (duration - hour * msPerHour - min * msPerMin) / 1000;
					long ms = duration % 1000;
					
					String result = hourMinSecFormat.format(  hour ) + ":" + hourMinSecFormat.format( min ) 
						+ ":" + hourMinSecFormat.format( sec ) + "." + msFormat.format( ms );
					
					return result;
				}
				default:
				{
					super.getValue( val, column );
				}
			}
			return super.getValue( val, column );
		}
	}
}

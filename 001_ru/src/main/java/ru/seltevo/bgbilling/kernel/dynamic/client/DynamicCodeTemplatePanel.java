/*
 * Shows a paged table of custom code templates fetched from DynamicCodeService and lets the user
 * create, edit or delete them. The table panel and a DynamicCodeTemplateEditPanel share one grid
 * cell, and the editor is hidden at start. The new and edit actions hand the editor either null or
 * the selected template. The refresh action reloads data: it runs at the end of jbInit, after a
 * delete, and whenever the page control fires a property change. It sends the current page to the
 * service and writes the returned page and record count back into the control and the label.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.table.Column;
import ru.seltevo.common.model.SearchResult;

public class DynamicCodeTemplatePanel extends BGUTabPanel
{
	private BGUTable templateTable;
	protected CustomTemplateTableModel model;
	private JLabel recordCountLabel = new JLabel();
	/**
	 * Page control whose current page is sent with every refresh and then replaced by the page the
	 * service returns.
	 */
	private BGControlPanelPages page = new BGControlPanelPages();
	protected DynamicCodeTemplateEditPanel templateEditPanel;
	protected JPanel tablePanel;
	protected DynamicCodeService dynCodeService;

	public DynamicCodeTemplatePanel( ClientContext context )
	{
		super( context );
		dynCodeService = context.getPort( DynamicCodeService.class );
		page.setKey( getClass().getName() );
	}

	protected void jbInit()
	{
		model = new CustomTemplateTableModel();
		templateTable = new BGUTable( model );
		// Single selection means getSelectedRow refers to one template, which the edit and delete
		// actions act on.
		templateTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		templateTable.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// Only a left-button double-click opens the editor, and it goes through the same
				// edit action, so an empty selection shows the same error.
				if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 )
				{
					performAction( "edit" );
				}
			}
		} );

		tablePanel = new JPanel();

		tablePanel.setLayout( new GridBagLayout() );
		tablePanel.add( getFilterPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
		tablePanel.add( new JScrollPane( templateTable ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		// The editor gets a reference to this panel and starts hidden, so the table is what shows
		// first even though both occupy cell 0,0.
		templateEditPanel = new DynamicCodeTemplateEditPanel( this );
		templateEditPanel.setVisible( false );
		
		setLayout( new GridBagLayout() );
		add( tablePanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// Same grid cell as the table panel: the two overlap, and which one is seen depends on
		// their visibility.
		add( templateEditPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// Loads the first data once the table, page control and count label exist, since refresh
		// writes into all three.
		performAction( "refresh" );
	}

	private JPanel getFilterPanel()
	{
		page.init();
		// Any property change on the page control triggers a refresh, so switching pages reloads
		// the table from the service.
		page.addPropertyChangeListener( evt -> performAction( "refresh" ) );

		JPanel pagePanel = new JPanel( new GridBagLayout() );
		pagePanel.add( recordCountLabel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 3 ), 0, 0 ) );
		pagePanel.add( page, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 10, 0, 3 ), 0, 0 ) );

		return pagePanel;
	}

	@Override
	protected void initActions()
	{
		new AbstractBGUPanel.DefaultAction( this, "new", "new" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e ) throws Exception
			{
				// Passes null instead of a selected row when starting a new template.
				templateEditPanel.fillPanelEditor( null );
			}
		};

		new AbstractBGUPanel.DefaultAction( this, "edit", "" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e ) throws Exception
			{
				if( model.getSelectedRow() == null )
				{
					ClientUtils.showErrorMessageDialog( "Выберите шаблон в таблице" );

					return;
				}

				templateEditPanel.fillPanelEditor( model.getSelectedRow() );
			}
		};

		new AbstractBGUPanel.DefaultAction( this, "delete", "" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e ) throws Exception
			{
				CustomTemplate template = model.getSelectedRow();

				if( template == null )
				{
					ClientUtils.showErrorMessageDialog( "Выберите шаблон в таблице" );

					return;
				}

				// Deletion by id happens only after confirmation, and the reload afterwards
				// removes the row and updates the count.
				if( ClientUtils.confirm( "Удалить выбранный шаблон?", "Удаление шаблона" ) )
				{
					dynCodeService.deleteTepmlate( template.getId() );

					performAction( "refresh" );
				}
			}
		};

		new AbstractBGUPanel.DefaultAction( this, "refresh", "Обновить" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e ) throws Exception
			{
				// The service fills the returned SearchResult's page, so setPage takes over its
				// values and the label shows its record count; for example, a reported count of 42
				// makes the label end in 42.
				SearchResult<CustomTemplate> customTemplateResult = dynCodeService.getTemplateList( page.getPage() );
				model.setData( customTemplateResult.getList() );
				page.setPage( customTemplateResult.getPage() );
				recordCountLabel.setText( "Всего записей: " + customTemplateResult.getPage().getRecordCount() );
			}
		};
	}

	protected JPanel getTablePanel()
	{
		return tablePanel;
	}

	/**
	 * Table model for CustomTemplate rows: most columns are read by the property names given in
	 * initColumns, while the user column is resolved by hand in getValue.
	 */
	class CustomTemplateTableModel extends BGTableModel<CustomTemplate>
	{
		private Directory<UserInfo> userDirectory;

		public CustomTemplateTableModel()
		{
			super( CustomTemplateTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			// addColumnId adds column 0, so the six columns below take indexes 1 to 6 in order and
			// the user column lands at index 6, the case getValue switches on.
			addColumnId();
			addColumn( "Название", 100, 200, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Комментарий", 100, 200, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Расширение", 100, 100, 100, "extension", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Дата создания", Column.DateTime.class, 170, 170, 170, "createDate", true );
			addColumn( "Дата изменения", Column.DateTime.class, 170, 170, 170, "lastModificationDate", true );
			addColumn( "Пользователь", 120, 150, 200, "user", false, HorizontalAlignmentTableCellRenderer.CENTER() );
		}

		@Override
		public Object getValue( CustomTemplate template, int column ) throws BGException
		{
			// Column 6 shows a user name looked up by the template's user id; a missing directory
			// or an unknown id yields the placeholder text instead.
			switch( column )
			{
				case 6:
					Directory<UserInfo> directory = getUserDirectory();
					UserInfo user = directory != null ? directory.get( template.getUserId() ) : null;

					return user != null ? user.getName() : "<Пользователь неизвестен>";

				default:
					return super.getValue( template, column );
			}
		}

		/**
		 * Loads the user directory lazily and caches it; on a BGException the error is shown and
		 * the field stays null, so the next call tries again.
		 */
		private Directory<UserInfo> getUserDirectory()
		{
			if( userDirectory == null )
			{
				try
				{
					userDirectory = getContext().getDirectory( UserInfo.class, 0 );
				}
				catch( BGException ex )
				{
					ClientUtils.showErrorMessageDialog( ex );
				}
			}

			return userDirectory;
		}
	}
}

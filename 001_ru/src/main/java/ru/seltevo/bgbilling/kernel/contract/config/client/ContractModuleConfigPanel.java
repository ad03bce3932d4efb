/*
 * Swing panel for browsing per-contract module configuration records, with a key list on the left
 * and a paged, sortable table on the right. Key selection changes and the Enter key in the
 * contract filter trigger the newSearch action, which resets paging before it queries. Page-panel
 * changes trigger the refresh action, which keeps the current page. Both actions go through
 * searchContractModuleConfig, which sends the selected keys, title text, table sort and page to
 * the service for the current module, then fills the table, the page panel and the record counter.
 * The listeners in jbInit need keyList, which only exists once getFilterPanel has run.
 */
package ru.seltevo.bgbilling.kernel.contract.config.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class ContractModuleConfigPanel
    extends BGUPanel
{
    /**
     * Stays null until getFilterPanel creates it, so no code may touch it before the split pane is
     * built in jbInit.
     */
    private JList<String> keyList = null;
    private JLabel recordLabel = new JLabel( "" );
    private BGTextField contractTitle = new BGTextField( 15 );
    private BGUTable contractModuleConfigTable = null;
    /**
     * Holds the paging state; each search reads the page from it and then overwrites it with the
     * page the service returns.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private ContractModuleConfigTableModel contractModuleConfigTableModel = null;

    @Override
    protected void jbInit()
        throws Exception
    {
        // The model must exist before the table is built on it, and both must exist before
        // getDataPanel wraps the table in a scroll pane.
        contractModuleConfigTableModel = new ContractModuleConfigTableModel();
        contractModuleConfigTable = new BGUTable( contractModuleConfigTableModel );

        setLayout( new GridBagLayout() );

        // Building the filter side here is also what creates keyList; everything below depends on
        // this step.
        add( new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getFilterPanel(), getDataPanel(), 200L ),
            new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // Keys are loaded before the selection listener is attached, and the new list starts with
        // nothing selected, so this first load runs no search.
        performAction( "initKeyList" );

        // Any property change from the page panel re-runs the query at the page it now holds.
        pagePanel.addPropertyChangeListener( new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                performAction( "refresh" );
            }
        } );

        keyList.addListSelectionListener( new ListSelectionListener()
        {
            @Override
            public void valueChanged( ListSelectionEvent e )
            {
                // Skips the intermediate events from a drag or shift-click, so one search runs per
                // finished selection.
                if( !e.getValueIsAdjusting() )
                    performAction( "newSearch" );
            }
        } );
    }

    private JPanel getFilterPanel()
    {
        keyList = new JList<String>();
        keyList.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        // Every selected key goes to the server as a filter, so several separate ranges may be
        // picked at once.
        keyList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

        JPanel controlPanel = new JPanel( new GridBagLayout() );

        int x = 0;
        controlPanel.add( new JLabel( "Фильтр по ключам:" ), new GridBagConstraints( x++, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 2, 2 ), 0, 0 ) );

        controlPanel.add( new SButton( clearKeyListSelection, "X", "Очистить выделение списка ключей" ),
            new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 0, 2, 2 ), 0, 0 ) );

        // A null text leaves the button with the caption that setAction takes from the action.
        controlPanel.add( new SButton( initKeyList, null, "Перезагрузить список ключей" ),
            new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 0, 2, 0 ), 0, 0 ) );

        JPanel filterPanel = new JPanel( new GridBagLayout() );

        filterPanel.add( controlPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 0, 2, 2 ), 0, 0 ) );

        filterPanel.add( new JScrollPane( keyList ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 2 ), 0, 0 ) );

        return filterPanel;
    }

    private JPanel getDataPanel()
    {
        int panelGridY = 0;
        JPanel dataPanel = new JPanel( new GridBagLayout() );
        dataPanel.add( getNavigationPanel(), new GridBagConstraints( 0, panelGridY++, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 2, 0, 0 ), 0, 0 ) );
        dataPanel.add( getTablePanel(), new GridBagConstraints( 0, panelGridY++, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 2, 0, 0 ), 0, 0 ) );
        return dataPanel;
    }

    private JPanel getNavigationPanel()
    {
        contractTitle.setHorizontalAlignment( JTextField.CENTER );
        // A JTextField fires its action on Enter, so typing a title and pressing Enter starts a
        // new search from the first page state.
        contractTitle.setAction( newSearchAction );

        int x = 0;
        JPanel navigationPanel = new JPanel( new GridBagLayout() );
        navigationPanel.add( new JLabel( "Фильтр по договору:" ), new GridBagConstraints( x++, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        navigationPanel.add( contractTitle, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

        // The only column with horizontal weight here, so it takes the spare width and pushes the
        // page panel to the right edge.
        navigationPanel.add( recordLabel, new GridBagConstraints( x++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

        navigationPanel.add( pagePanel, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        return navigationPanel;
    }

    private JPanel getTablePanel()
    {
        JPanel tablePanel = new JPanel( new GridBagLayout() );
        tablePanel.add( new JScrollPane( contractModuleConfigTable ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        return tablePanel;
    }

    /**
     * Runs one query from the current filter, sort and page, and pushes the returned rows, page
     * and total count into the UI.
     */
    private void searchContractModuleConfig()
        throws Exception
    {
        // Gives an empty array when no key is selected.
        String[] keys = keyList.getSelectedValuesList().toArray( new String[0] );

        SearchResult<ContractModuleConfig> result = ( (ContractModuleConfigService)( (ClientContext)getContext() ).getPort(
            ContractModuleConfigService.class, 0 ) ).searchContractModuleConfig(
            ( (ClientContext)getContext() ).getModuleId(), contractTitle.getText(), keys,
            contractModuleConfigTable.getSort(), pagePanel.getPage() );

        // Replaces the table contents with the rows of the current page only.
        contractModuleConfigTableModel.setData( result.getList() );

        // The server's page replaces the local one, so later refreshes use what the server
        // reported.
        pagePanel.setPage( result.getPage() );
        // The count is the total across all pages, not the number of rows shown.
        recordLabel.setText( "Всего записей: " + result.getPage().getRecordCount() );
    }

    /**
     * Small-margin button that takes its behaviour from an Action and can then override the
     * caption and set a tooltip.
     */
    private class SButton
        extends JButton
    {
        public SButton( Action a, String text, String tooltip )
        {
            setMargin( new Insets( 0, 2, 0, 2 ) );
            if( a != null )
                setAction( a );

            // Runs after setAction, so an explicit text replaces the caption the action supplied;
            // "X" over the "X" action name leaves it unchanged.
            if( text != null )
                setText( text );

            setToolTipText( tooltip );
        }
    }

    private class ContractModuleConfigTableModel
        extends BGTableModel<ContractModuleConfig>
    {
        public ContractModuleConfigTableModel()
        {
            super( ContractModuleConfigPanel.class.getName() );
        }

        protected void initColumns()
        {
            addColumn( "Договор", 100, 150, 200, "contractTitle", true ).setTableCellRenderer(
                HorizontalAlignmentTableCellRenderer.CENTER );
            addColumn( "Ключ", 100, 250, 300, "key", true ).setTableCellRenderer(
                HorizontalAlignmentTableCellRenderer.LEFT );
            // Unlike the other two columns, this one passes -1 for both of its last width
            // arguments.
            addColumn( "Значение", 100, -1, -1, "value", true ).setTableCellRenderer(
                HorizontalAlignmentTableCellRenderer.LEFT );
        }
    }

    // Action ---------------------------------------------------------------------------------------------------------

    AbstractBGUPanel.DefaultAction refreshAction = new AbstractBGUPanel.DefaultAction( this, "refresh", "Обновить" )
    {
        // Keeps the page panel as it is, so the user stays on the page they navigated to.
        @Override
        public void actionPerformedImpl( ActionEvent ev )
            throws Exception
        {
            searchContractModuleConfig();
        }
    };

    AbstractBGUPanel.DefaultAction newSearchAction =
        new AbstractBGUPanel.DefaultAction( this, "newSearch", "Новый поиск" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent ev )
                throws Exception
            {
                // Resets the page panel before querying, so a changed filter does not reuse the
                // previous filter's page.
                pagePanel.init();
                searchContractModuleConfig();
            }
        };

    AbstractBGUPanel.DefaultAction clearKeyListSelection =
        new AbstractBGUPanel.DefaultAction( this, "clearKeyListSelection", "X" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent ev )
                throws Exception
            {
                // Clearing a non-empty selection fires the key list's selection listener, which
                // runs an unfiltered new search; if nothing was selected, no event fires and no
                // search runs.
                keyList.clearSelection();
            }
        };

    AbstractBGUPanel.DefaultAction initKeyList = new AbstractBGUPanel.DefaultAction( this, "initKeyList", "R" )
    {
        @Override
        public void actionPerformedImpl( ActionEvent ev )
            throws Exception
        {
            // A new model is filled from the service, in the order the service returns keys, and
            // only then swapped in, so the visible list is never half built.
            DefaultListModel<String> keyListModel = new DefaultListModel<String>();

            ( (ContractModuleConfigService)( (ClientContext)ContractModuleConfigPanel.this.getContext() ).getPort(
                ContractModuleConfigService.class, 0 ) ).getKeyList(
                    ( (ClientContext)ContractModuleConfigPanel.this.getContext() ).getModuleId() ).forEach( key -> {
                        keyListModel.addElement( key );
                    } );

            // Swapping the model clears any selection, so reloading while keys are selected also
            // fires a new search with no key filter.
            keyList.setModel( keyListModel );
        }
    };
}

/*
 * Shows a paged table of unregistered request records loaded from RoleService, with buttons that
 * recheck, clear or build a text report from them. The "refresh" action reads the page held by the
 * pages control, asks the service for that page, loads the returned list into the table model,
 * writes the returned page back into the control and updates the total-count label. Page changes,
 * recheck and clear all end in that same action. The report button fetches records with a null
 * page plus the about data from LicenseService, groups records by module id and shows service
 * lines in a dialog. The user directory used for the user column is loaded lazily and cached in a
 * field.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

/**
 * Панель просмотра записи о попытки получения доступа на провееку неучтеных запросов.
 */
public class UserRightMonitoringUnregPanel
    extends BGUPanel
{
    /**
     * Empty until the first refresh, which fills it with the formatted total record count from the
     * returned page.
     */
    private final JLabel recordCountLabel = new JLabel( "" );

    /**
     * Holds the current page: refresh reads it before querying and overwrites it with the page the
     * server returns.
     */
    private final BGControlPanelPages pages = new BGControlPanelPages();

    /**
     * Created in jbInit, which must run before refresh because refresh calls setData on it.
     */
    private UnregRequestLogTableModel logTableModel = null;
    /**
     * Cache filled on the first successful getUserDirectory call; it stays null after a failed
     * load, so the next call tries again.
     */
    private Directory<UserInfo> userDirectory;

    @Override
    protected void jbInit()
        throws Exception
    {
        // The model must exist before the table that wraps it is built.
        logTableModel = new UnregRequestLogTableModel();

        BGUTable table = new BGUTable( logTableModel );

        setLayout( new GridBagLayout() );

        // The control row has weighty 0 so it keeps its height, while the table row below has
        // weighty 1 and takes the remaining vertical space.
        add( getUnregRequestControlPanel(), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Called once from jbInit; each call would add another listener to the shared pages control.
     */
    private JPanel getUnregRequestControlPanel()
    {
        pages.addPropertyChangeListener( a -> {
            // Only property names starting with "to" reload the table; other property changes are
            // ignored.
            if( a.getPropertyName().startsWith("to") ) {
                performAction( "refresh" );
            }
        } );

        JButton recheckButton = new JButton( "Перепроверить" );
        recheckButton.addActionListener( e -> {
            try
            {
                RoleService roleService = ((ClientContext)getContext()).getWebService( RoleService.class, 0 );
                // After the server-side recheck, refresh reloads the current page so the table
                // shows the new state.
                roleService.recheckUnregRequestRecordList();
                performAction( "refresh" );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        } );

        JButton clearButton = new JButton( "Очистить" );
        clearButton.addActionListener( e -> {
            // If the user declines, nothing is sent to the server.
            if( ClientUtils.confirmDelete( "все записи" ) )
            {
                try
                {
                    RoleService roleService = ((ClientContext)getContext()).getWebService( RoleService.class, 0 );
                    roleService.clearUnregRequestRecordList();
                    performAction( "refresh" );
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
            }
        } );

        final JButton sendReportButton = new JButton( "Отчет разработчикам" );
        sendReportButton.addActionListener( a -> {
            try
            {
                StringBuilder builder = new StringBuilder();

                LicenseService licenseService = ((ClientContext)getContext()).getWebService( LicenseService.class, 0 );
                // The about response is parsed as JSON so the server and client version strings
                // can be read by JSON pointer below.
                JSONObject json = new JSONObject( licenseService.aboutGet() );

                RoleService roleService = ((ClientContext)getContext()).getWebService( RoleService.class, 0 );
                // Called with a null page, unlike refresh, which passes the current page.
                SearchResult<UnregRequestRecord> searchResult = roleService.searchUnregRequestRecordList( null );

                // The set keeps one entry per module id, so each id gets one section; HashSet
                // order is unspecified, so section order can change between runs.
                Set<String> componentIds = new HashSet<>();
                searchResult.getList().forEach( c -> componentIds.add( c.getModuleId() ) );

                for( String componentId : componentIds )
                {
                    // The section name comes from the first record with this id, falling back to
                    // "?" if none is found.
                    String name = searchResult.getList().stream()
                        .filter( z -> z.getModuleId().equals( componentId ) )
                        .findFirst()
                        .map( UnregRequestRecord::getModuleName )
                        .orElse( "?" );

                    // Id "0" gets server and client version lines instead of a banner; if no
                    // record has id "0", the report has no version lines.
                    if( "0".equals( componentId ) )
                    {
                        builder.append( "server " + json.query( "/server/versionstring" ) + "\n" );
                        builder.append( "client " + json.query( "/client/versionstring" ) + "\n\n" );
                    }
                    else
                    {
                        builder.append( "################### " + name + " ###################\n\n" );
                    }

                    // Sorting a copy leaves the search result list as returned; the copy is
                    // rebuilt and sorted by service for each id.
                    List<UnregRequestRecord> list = new ArrayList<>( searchResult.getList() );
                    list.sort( Comparator.comparing( UnregRequestRecord::getService ) );
                    list.stream().filter( f -> componentId.equals( f.getModuleId() ) )
                        .forEach( b -> {
                            // A record with an action gives a mask line, e.g. module name "m" and
                            // action "x" give mask="module=m;action=x" with title "x"; otherwise
                            // the line carries service and operation.
                            if( b.getAction() != null )
                            {
                                builder.append( "\t<service id=\"\" mask=\"module=" + b.getModuleName() + ";action=" + b.getAction() + "\" title=\"" + b.getAction() + "\"/>\n" );
                            }
                            else
                            {
                                builder.append( "\t<service id=\"\" name=\"" + b.getService() + "\" operation=\"" + b.getOperation() + "\" title=\"" + b.getOperation() + "\"/>\n" );
                            }
                        } );
                    // A blank line separates one module's section from the next.
                    builder.append( "\n" );
                }

                // 30 rows by 80 columns, wrapped in a scroll pane so a long report can scroll.
                BGTextArea textArea = new BGTextArea( 30, 80 );
                textArea.setText( builder.toString() );


                JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                    new JScrollPane( textArea ), "Отчет разработчикам", JOptionPane.INFORMATION_MESSAGE );
            }
            catch( Exception ex )
            {
                // Any failure in either service call or in JSON parsing shows the error dialog
                // instead of the report.
                ClientUtils.showErrorMessageDialog( ex );
            }
        } );

        final JPanel panel = new JPanel( new GridBagLayout() );

        // RELATIVE x puts components left to right in the order added; only the count label has
        // weightx 1, so it takes the spare width, and the pages control gets a wider left inset.
        panel.add( recheckButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( clearButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( sendReportButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( recordCountLabel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( pages, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets( 0, 15, 0, 5 ), 0, 0 ) );
        return panel;
    }

    @Override
    protected void initActions()
    {
        // Registered under the name "refresh", so performAction("refresh") from the listeners
        // above and from the parent panel runs this body.
        new AbstractBGUPanel.DefaultAction( this, "refresh", "Обновить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {
                RoleService roleService = ((ClientContext)UserRightMonitoringUnregPanel.this.getContext()).getWebService( RoleService.class, 0 );
                SearchResult<UnregRequestRecord> searchResult =
                    roleService.searchUnregRequestRecordList( pages.getPage() );
                // The table gets the data first, then the pages control takes the page the server
                // returned, so navigation matches what is shown.
                logTableModel.setData( searchResult.getList() );
                pages.setPage( searchResult.getPage() );
                recordCountLabel.setText( "Всего записей: " + Utils.formatInteger( searchResult.getPage().getRecordCount() ) );
            }
        };

        // New, edit and delete have empty bodies here, so when the parent panel forwards these
        // commands to this tab, nothing happens.
        new AbstractBGUPanel.DefaultAction( this, "new", "Новая запись" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {

            }
        };

        new AbstractBGUPanel.DefaultAction( this, "edit", "Редактировать запись" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {

            }
        };

        new AbstractBGUPanel.DefaultAction( this, "delete", "Удалить запись" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {

            }
        };
    }

    /**
     * Returns null if loading fails, after showing the error dialog; callers must handle null, and
     * each later call tries to load again.
     */
    private Directory<UserInfo> getUserDirectory()
    {
        if( userDirectory == null )
        {
            try
            {
                userDirectory = ((ClientContext)getContext()).getDirectory( UserInfo.class );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
        return userDirectory;
    }

    class UnregRequestLogTableModel
            extends BGTableModel<UnregRequestRecord>
    {
        public UnregRequestLogTableModel()
        {
            super( UnregRequestLogTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // The identifiers given here are what getValueAt switches on; only "moduleId" and
            // "userId" get custom text, the rest use the base model's value.
            addColumn( "Дата регистрации", 180, 190, 200, "lastTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "moduleId", 200, 300, 300, "moduleId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Action", 200, 250, 300, "action", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Service", 200, 250, 300, "service", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Operation", 300, 350, 400, "operation", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "contractId", 100, 100, 100, "contractId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Пользователь", 100, 100, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValueAt(UnregRequestRecord val, int column) throws BGException {

            final Object o;
            // The value is chosen by the column's identifier, not its index.
            final String identifier = getIdentifier(column);
            switch (identifier) {
                case "moduleId":
                    final String moduleId = val.getModuleId();
                    // Examples: "0" gives "Kernel"; "p12" with module name N gives "Плагин: N
                    // [#12]"; "5" gives "Модуль: N [#5]".
                    if ("0".equals(moduleId)) {
                        o = "Kernel";
                    } else if (val.getModuleId().startsWith("p")) {
                        final int pluginId = Utils.parseInt(moduleId.substring(1));
                        o = "Плагин: " + val.getModuleName() + " [#" + pluginId + "]";
                    } else {
                        final int id = Utils.parseInt(moduleId);
                        o = "Модуль: " + val.getModuleName() + " [#" + id + "]";
                    }
                    break;
                case "userId":
                    final Directory<UserInfo> directory = getUserDirectory();
                    // With no directory or no matching user, the id is shown with a hash, e.g.
                    // user 7 gives "#7".
                    final UserInfo userInfo = directory != null ? directory.get(val.getUserId()) : null;
                    o = userInfo != null ? userInfo.getGuiTitle() : "#" + val.getUserId();
                    break;
                default:
                    o = super.getValueAt(val, column);
            }
            return o;
        }
    }
}

/*
 * Admin panel with two tabs: a read-only table of subscriber cabinet menus and the limit-lowering
 * settings panel. The refresh action loads the menus from BGWebService without the default entry,
 * then runs the same refresh action on the limit panel. Both tabs reach the server through
 * getWebService.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Настройка личного кабинета абонентов: меню кабинета и понижение лимита абонентом.
 */
public class WebMenuEditor
    extends BGUPanel
{
    private final BGTableModel<WebMenu> menuModel = new BGTableModel<WebMenu>( "webMenu" )
    {
        @Override
        protected void initColumns()
        {
            addColumn( "ID", 60, 60, 80, "id", false );
            addColumn( "Меню", -1, 300, -1, "title", false );
        }
    };

    /**
     * Created in jbInit with this panel passed to it, and null until jbInit runs.
     */
    private WebLimitManageConfig limitConfig;

    public WebMenuEditor()
    {
        super( new BorderLayout() );
    }

    /**
     * Веб-сервис настройки кабинета на сервере.
     */
    public BGWebService getWebService()
    {
        // Each call asks the client context for a port of the service interface.
        return getContext().getPort( BGWebService.class );
    }

    @Override
    protected void jbInit()
    {
        limitConfig = new WebLimitManageConfig( this );
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab( "Меню", new JScrollPane( new BGUTable( menuModel ) ) );
        tabs.addTab( "Понижение лимита", limitConfig );
        add( tabs, BorderLayout.CENTER );
    }

    @Override
    protected void initActions()
    {
        new AbstractBGUPanel.DefaultAction( this, "refresh", "Обновить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                // false leaves out the default menu with id -1 that the server can prepend.
                menuModel.setData( getWebService().webMenuList( false ) );
                // The limit tab is refreshed after the menus, so an exception while loading the
                // menus skips it.
                limitConfig.performAction( "refresh" );
            }
        };
    }
}

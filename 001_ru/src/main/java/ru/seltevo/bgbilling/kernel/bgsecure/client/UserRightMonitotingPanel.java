/*
 * Hosts two tabs, the unregistered-request panel and the action-recording panel, and sends the
 * refresh, new, edit and delete commands on to whichever tab is selected. Each tab change runs
 * refresh, so the newly shown tab reloads its data.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGTabbedPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Панель Мониторинга доступа до ролевой безопасности BGSecure.
 */
public class UserRightMonitotingPanel
    extends BGUPanel
{
    private final BGTabbedPane tabbedPane = new BGTabbedPane();

    @Override
    protected void jbInit()
        throws Exception
    {
        tabbedPane.add( new UserRightMonitoringUnregPanel(), "Незарегистрированные действия" );
        // Unlike the first tab, the record panel gets this panel's context, cast to ClientContext,
        // in its constructor.
        tabbedPane.add( new UserRightMonitoringRecordPanel( (ClientContext)getContext() ), "Запись действий" );

        // Each change of the selected tab runs this panel's refresh, which refreshes the selected
        // tab.
        tabbedPane.addChangeListener( e -> {
            performAction( "refresh" );
        } );

        setLayout( new GridBagLayout() );

        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    @Override
    protected void initActions()
    {
        // The selected tab is cast to BGUPanel, so any tab added to the pane must be a BGUPanel.
        new AbstractBGUPanel.DefaultAction( this, "refresh", "Обновить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {
                ((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "refresh" );
            }
        };

        // Forwarded like refresh; on the unregistered-request tab these commands have empty bodies
        // and do nothing.
        new AbstractBGUPanel.DefaultAction( this, "new", "Новая запись" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {
                ((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "new" );
            }
        };

        new AbstractBGUPanel.DefaultAction( this, "edit", "Редактировать запись" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {
                ((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "edit" );
            }
        };

        new AbstractBGUPanel.DefaultAction( this, "delete", "Удалить запись" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {
                ((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "delete" );
            }
        };
    }
}
